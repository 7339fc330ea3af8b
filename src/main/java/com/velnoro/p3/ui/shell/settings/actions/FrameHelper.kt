/*
 * Turns billing state into membership notice data and draws it as Compose notices.
 * fromBillingStatus chooses the Unavailable or Ended case and asks expiredPeriodEnd for an end
 * date that goes in only once the period has passed. The two notice composables each wrap the
 * shared MembershipNotice layout and add one button wired to a callback from the caller. The
 * MembershipNoticeUi value carries the text and the loading flag from the mapping through to
 * rendering.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.time.Instant

/**
 * Maps [BillingState] into a typed [MembershipStatus] for "My Perks", or returns null.
 *
 * A connection error produces [MembershipStatus.Unavailable]. Only a
 * [BillingState.MembershipState] carrying a subscription produces [MembershipStatus.Ended];
 * every other state returns null.
 */
fun fromBillingStatus(
    state: BillingState,
    nowInstant: kotlin.time.Instant,
): MembershipStatus? {
    // Subtypes not matched by either branch fall to else and produce no status.
    return when (state) {
        is BillingState.ConnectionErrorStatus -> MembershipStatus.Unavailable(
            notice = MembershipNoticeUi(
                title = "Couldn't check your membership",
                body = "Tangle couldn't reach the server. Check your connection and try again.",
                actionLabel = "Try again",
                actionLoading = state.isRetrying,
            ),
        )
        is BillingState.MembershipState -> {
            // A MembershipState without a subscription returns null here instead of an Ended
            // status.
            val subscription = state.subscription ?: return null
            val periodEndString = subscription.periodEnd
            // Null for a missing, malformed or still-future period end, in which case the notice
            // has no detail line.
            val periodEnd = expiredPeriodEnd(periodEndString, nowInstant)
            MembershipStatus.Ended(
                notice = MembershipNoticeUi(
                    title = "Your membership has ended",
                    body = "You can keep using Tangle without member benefits, or become a member again.",
                    detail = periodEnd?.let { MembershipEndedCopy.endedMessage(it) },
                    actionLabel = "Become a supporter",
                ),
            )
        }
        else -> null
    }
}

/**
 * Returns a formatted date string only when [raw] parses to an instant at or before [now];
 * missing, malformed or future period ends give null.
 */
fun expiredPeriodEnd(
    raw: String?,
    now: kotlin.time.Instant,
): String? {
    if (raw.isNullOrBlank()) return null
    // runCatching turns any parse exception into null, so text that Instant.parse rejects, such as
    // a date without time and offset, gives no date instead of throwing.
    val periodEndInstant = runCatching { Instant.parse(raw) }.getOrNull() ?: return null
    // The check is inclusive, so a period end exactly equal to now counts as expired.
    return if (periodEndInstant <= now) {
        // The raw string is formatted, not the parsed instant, so BillingDates gets the original
        // text once it has passed parsing.
        BillingDates.formatDate(raw)
    } else {
        null
    }
}

/**
 * Notice shown once membership has ended, with a button to become a supporter again.
 */
@Composable
fun MyPerksEndedNotice(
    notice: MembershipNoticeUi,
    onBecomeSupporter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passes titleMedium to replace the titleSmall default that the unavailable notice keeps.
    val titleStyle = TangleDesignSystem.typography.titleMedium
    MembershipNotice(
        notice = notice,
        content = {
            TangleButton(
                text = notice.actionLabel,
                onClick = onBecomeSupporter,
                modifier = Modifier.testTag("my-perks-ended-become-supporter"),
                leadingIcon = null,
                trailingIcon = null,
            )
        },
        modifier = modifier.testTag("my-perks-ended"),
        titleStyle = titleStyle,
    )
}

/**
 * Notice shown when the membership status could not be loaded, with a retry button.
 */
@Composable
fun MembershipStatusUnavailableNotice(
    notice: MembershipNoticeUi,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The retry button is tonal and neutral, and its loading state comes from actionLoading, which
    // fromBillingStatus sets from isRetrying.
    MembershipNotice(
        notice = notice,
        content = {
            TangleButton(
                text = notice.actionLabel,
                onClick = onRetry,
                modifier = Modifier.testTag("my-perks-status-retry"),
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
                loading = notice.actionLoading,
            )
        },
        modifier = modifier.testTag("my-perks-status-unavailable"),
    )
}

/**
 * Shared layout for membership notices: title, body and optional detail announced politely
 * as a live region, followed by [content].
 */
@Composable
fun MembershipNotice(
    notice: MembershipNoticeUi,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = TangleDesignSystem.typography.titleSmall,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.sectionGap),
    ) {
        // Only this inner column is a polite live region, so changes to the title, body or detail
        // are announced without interrupting the user, while the button below stays outside the
        // announcement.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(spacing.textGap),
        ) {
            // The heading semantics let screen readers jump to the title.
            TangleText(
                text = notice.title,
                modifier = Modifier.semantics { heading() },
                style = titleStyle,
                color = DesignColors.Content.Neutral.primary,
            )
            TangleText(
                text = notice.body,
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.Content.Neutral.secondary,
            )
            // The detail text is added only when it is non-null, so an ended notice with no known
            // end date shows two lines of text.
            notice.detail?.let { detail ->
                TangleText(
                    text = detail,
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.Content.Neutral.tertiary,
                )
            }
        }
        // The caller's content comes after the text block, separated from it by sectionGap rather
        // than by the smaller textGap.
        content()
    }
}
