/*
 * Draws one onboarding row for a preview source: a kind icon, the source name, a status label, a
 * trailing status element and a progress bar. Each status is mapped separately to a bar target, a
 * label text and a label color. The bar target animates over 650 ms, and an infinite transition
 * supplies a rotation angle for the status icon. The three top-level helpers pick the icon, its
 * tint and whether it spins, and the row's fallback branch depends on them. A failed source shows
 * a Retry button that hands the source id back through onRetry.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.TangleTokens
import com.velnoro.p3.ui.designsystem.components.DesignText
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleLinearProgress
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKindIcon

/** Icon shown after the status label, or null when the status shows none. */
fun onboardingStatusIcon(status: PreviewSourceStatus): ImageVector? =
    when (status) {
        // The Synced branch of the row unwraps this result with !!, so Synced must keep a non-null
        // icon.
        PreviewSourceStatus.Synced -> AppIcons.instance.sealCheckFill
        // The row draws its own content for these three statuses, so their null result is never
        // rendered; every other status falls to the rotating-arrows icon.
        PreviewSourceStatus.Failed, PreviewSourceStatus.Skipped, PreviewSourceStatus.Pending -> null
        else -> AppIcons.instance.arrowsClockwise
    }

/** Tint for [onboardingStatusIcon], or null when the status shows no icon. */
fun onboardingStatusIconTint(status: PreviewSourceStatus): Color? =
    when (status) {
        PreviewSourceStatus.Synced -> TangleTokens.Colors.Icon.Success.base
        // Tint must stay non-null for every status whose icon is non-null, because the row unwraps
        // it with !! once it has found an icon.
        PreviewSourceStatus.Failed, PreviewSourceStatus.Skipped, PreviewSourceStatus.Pending -> null
        else -> TangleTokens.Colors.Icon.Accent.strong
    }

/** Whether the status icon rotates while the source is still working. */
fun isOnboardingStatusIconSpinning(status: PreviewSourceStatus): Boolean =
    status == PreviewSourceStatus.Connecting || status == PreviewSourceStatus.Importing ||
        status is PreviewSourceStatus.ImportingWithProgress || status == PreviewSourceStatus.NeedsContinue

@Composable
fun OnboardingSourceRow(source: PreviewSource, status: PreviewSourceStatus, onRetry: (SourceId) -> Unit) {
    // Null unless the status carries counts, which the progress formula and the label both read.
    val importingProgress = status as? PreviewSourceStatus.ImportingWithProgress
    val targetProgress = when {
        status is PreviewSourceStatus.Synced -> 1f
        // Counted import fills from 0.25 up to 1: current 30 of total 120 gives 0.25 + 0.75 * 30 /
        // 120 = 0.4375. A total of 0 is raised to 1 so the division cannot fail. The float
        // multiply runs first, so there is no integer truncation.
        importingProgress != null -> 0.25f + 0.75f * importingProgress.current / importingProgress.total.coerceAtLeast(1)
        // Uncounted import sits at the same 0.25 floor that the counted form starts from.
        // Switching between them therefore does not move the bar back.
        status is PreviewSourceStatus.Importing -> 0.25f
        // Skipped, Pending and Failed fall through to an empty bar.
        status is PreviewSourceStatus.Connecting || status is PreviewSourceStatus.NeedsContinue -> 0.1f
        else -> 0f
    }
    // Clamping keeps the bar in range when current exceeds total or is negative. The label
    // includes the source id so each row's animation is named separately.
    val progress by animateFloatAsState(targetValue = targetProgress.coerceIn(0f, 1f), animationSpec = tween(durationMillis = 650), label = "onboarding-${source.id}-progress")
    // No else branch is used, so adding a new status forces a label to be chosen here.
    val statusLabel = when (status) {
        PreviewSourceStatus.Connecting, PreviewSourceStatus.NeedsContinue -> "Connecting"
        PreviewSourceStatus.Importing -> "Importing"
        is PreviewSourceStatus.ImportingWithProgress -> if (status.showTrackCount) "Importing ${status.current} of ${status.total} tracks" else "Importing"
        PreviewSourceStatus.Synced -> "Synced"
        // Pending is presented to the user exactly like Skipped, in both label and color.
        PreviewSourceStatus.Skipped, PreviewSourceStatus.Pending -> "Skipped"
        PreviewSourceStatus.Failed -> "Can’t connect source"
    }
    val statusColor = when (status) {
        PreviewSourceStatus.Synced -> TangleTokens.Colors.Text.Status.success
        PreviewSourceStatus.Failed -> TangleTokens.Colors.Text.Status.error
        PreviewSourceStatus.Skipped, PreviewSourceStatus.Pending -> TangleTokens.Colors.Text.Muted.disabled
        else -> TangleTokens.Colors.Text.Neutral.secondary
    }
    // The transition runs for every status; only the graphicsLayer below decides whether its angle
    // is applied.
    val transition = rememberInfiniteTransition(label = "onboarding-${source.id}-status-icon")
    // Linear easing keeps a constant spin speed. Restart jumps from 360 back to 0, which looks
    // identical on screen.
    val rotation by transition.animateFloat(initialValue = 0f, targetValue = 360f, animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1400, easing = LinearEasing), repeatMode = RepeatMode.Restart), label = "onboarding-${source.id}-status-icon-rotation")
    Row(
        modifier = Modifier
            .fillMaxWidth().height(TangleTokens.Dimensions.ListRow.height)
            .background(TangleTokens.Colors.Background.Card.subtle, RoundedCornerShape(TangleDesignSystem.radii.large))
            .padding(TangleDesignSystem.spacing.Spacing4),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.Spacing4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SourceKindIcon(source.kind, Modifier.size(TangleTokens.Dimensions.IconSize.large))
        // Weight 1 gives the text column all width left after the kind icon and the row spacing.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.Spacing2)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.Spacing2)) {
                // Weighting the name group lets the status label and trailing element keep their
                // natural width while the name shrinks.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.Spacing2), modifier = Modifier.weight(1f)) {
                    // With fill = false the name takes only the width it needs, so the CSV badge
                    // sits right after it. Long names ellipsize instead.
                    DesignText(
                        text = if (source.id == SourceId.SPOTIFY_CSV) "Spotify" else source.title,
                        style = TangleDesignSystem.typography.titleSmall,
                        modifier = Modifier.weight(1f, fill = false).semantics {
                            // The badge is a separate element, so the spoken name carries the CSV
                            // distinction itself.
                            contentDescription = if (source.id == SourceId.SPOTIFY_CSV) "Spotify(csv)" else source.title
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The CSV-based Spotify source carries a badge next to its name
                    if (source.id == SourceId.SPOTIFY_CSV) {
                        TangleBadge(text = "CSV", size = TangleBadgeSize.Small)
                    }
                }
                DesignText(text = statusLabel, style = TangleDesignSystem.typography.bodySmall, color = statusColor, maxLines = 1)
                when (status) {
                    PreviewSourceStatus.Synced -> {
                        // Both unwraps rely on the helpers returning non-null values for Synced.
                        val icon = onboardingStatusIcon(status)!!
                        val tint = onboardingStatusIconTint(status)!!
                        // Unlike the fallback icon, this one gets a content description, because
                        // it is the only cue besides the label.
                        TangleIcon(icon, "Synced", Modifier.size(TangleTokens.Dimensions.IconSize.small), tint = tint)
                    }
                    PreviewSourceStatus.Failed -> {
                        // The button reports only the source id; retry behavior belongs to the
                        // caller of onRetry.
                        TangleButton(
                            text = "Retry",
                            onClick = { onRetry(source.id) },
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            modifier = Modifier.semantics { contentDescription = "Retry ${source.title}" },
                            size = TangleButtonSize.ExtraSmall,
                            icon = AppIcons.instance.arrowClockwise,
                            trailingIcon = null,
                        )
                    }
                    // Skipped and Pending show only the muted label, with no trailing element.
                    PreviewSourceStatus.Skipped, PreviewSourceStatus.Pending -> {}
                    else -> {
                        // Reached by Connecting, NeedsContinue, Importing and
                        // ImportingWithProgress. If the helper returns null, nothing is drawn.
                        val icon = onboardingStatusIcon(status)
                        if (icon != null) {
                            // Safe to unwrap only while the tint helper mirrors the icon helper's
                            // null cases.
                            val tint = onboardingStatusIconTint(status)!!
                            // The rotation is applied in the graphics layer, so the icon's layout
                            // size stays fixed while it turns.
                            TangleIcon(
                                icon,
                                null,
                                Modifier.size(TangleTokens.Dimensions.IconSize.small)
                                    .graphicsLayer { rotationZ = if (isOnboardingStatusIconSpinning(status)) rotation else 0f },
                                tint = tint,
                            )
                        }
                    }
                }
            }
            // The third argument is true only for Connecting, Importing and NeedsContinue.
            // ImportingWithProgress passes false even though it is also in progress.
            TangleLinearProgress(
                Modifier.fillMaxWidth(),
                progress,
                status is PreviewSourceStatus.Connecting || status is PreviewSourceStatus.Importing || status is PreviewSourceStatus.NeedsContinue,
            )
        }
    }
}
