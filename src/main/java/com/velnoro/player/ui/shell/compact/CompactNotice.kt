/*
 * Renders the compact shell's single notice as a swipe-dismissable notification card and animates
 * it in and out. CompactNoticeSlot makes the card visible while a notice is present and keeps the
 * last notice in local state so the exit animation still has content. It picks enter and exit
 * transitions from the current dark-theme flag. CompactNotice maps the model's category, progress
 * and actions onto TangleNotification.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleNotification
import com.velnoro.p3.ui.designsystem.components.TangleNotificationAction
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDark
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.shell.feedback.swipeToDismissFeedback

@Composable
internal fun CompactNotice(
    notice: CompactNoticeUiModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val icon = compactNoticeIcon(notice.category)
    // The polite live region lets accessibility services announce a new notice without
    // interrupting current speech. The swipe handler and the card's own dismiss control share the
    // same onDismiss, and the notice's causeId is handed to the swipe feedback as undoCauseId.
    val surfaceModifier = modifier
        .fillMaxWidth()
        .padding(horizontal = spacing.space16, vertical = spacing.space4)
        .swipeToDismissFeedback(true, false, onDismiss = onDismiss, undoCauseId = notice.causeId)
        .semantics { liveRegion = LiveRegionMode.Polite }
        .testTag("ui-shell:compact:notice")

    TangleNotification(
        title = notice.title,
        body = notice.message,
        icon = icon,
        showProgress = notice.progress != null,
        progress = notice.progress ?: 0f,
        primaryAction = notice.actionText?.let { text ->
            notice.onAction?.let { TangleNotificationAction(text, it) }
        },
        secondaryAction = notice.secondaryActionText?.let { text ->
            notice.onSecondaryAction?.let { TangleNotificationAction(text, it) }
        },
        isDismissible = true,
        onDismiss = onDismiss,
        modifier = surfaceModifier,
    )
}

/**
 * The when has no else branch, so every category must map to an icon here or the code stops
 * compiling.
 */
private fun compactNoticeIcon(category: CompactNoticeCategory): ImageVector = when (category) {
    CompactNoticeCategory.AccountDisconnected -> AppIcons.plug()
    CompactNoticeCategory.SyncFailed -> AppIcons.warningOctagon()
    CompactNoticeCategory.FindingTracks -> AppIcons.magnifyingGlass()
    CompactNoticeCategory.Syncing -> AppIcons.arrowsClockwise()
}

@Composable
internal fun CompactNoticeSlot(
    notice: CompactNoticeUiModel?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the last non-null notice so it stays on screen while the exit animation runs.
    var displayed by remember { mutableStateOf(notice) }
    // Runs after composition each time notice changes and ignores null, so displayed always holds
    // the last real notice.
    LaunchedEffect(notice) { if (notice != null) displayed = notice }
    // While notice is set it is used directly, so the effect's one-frame lag never shows stale
    // content; once notice turns null, displayed supplies the old notice for the exit animation.
    val shown = notice ?: displayed

    val visible = notice != null
    val isDark = LocalIsDark.current
    // Dark theme uses only an 80 ms fade. Light theme combines a 200 ms fade, a slide up from one
    // full height below and a top-anchored expand; a 64 px card, for example, starts 64 px down.
    val enterTransition = if (isDark) {
        fadeIn(animationSpec = tween(durationMillis = 80))
    } else {
        fadeIn(animationSpec = tween(durationMillis = 200)) +
            slideInVertically(
                animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
                initialOffsetY = { it },
            ) +
            expandVertically(
                animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
                expandFrom = Alignment.Top,
            )
    }
    val exitTransition = if (isDark) {
        fadeOut(animationSpec = tween(durationMillis = 80))
    } else {
        // The fade ends at 80 ms while the slide (half the height, so 32 px for a 64 px card) and
        // the shrink run for 200 ms, so the card is already invisible for most of the collapse.
        fadeOut(animationSpec = tween(durationMillis = 80)) +
            slideOutVertically(
                animationSpec = tween(durationMillis = 200),
                targetOffsetY = { it / 2 },
            ) +
            shrinkVertically(
                animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
            )
    }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enterTransition,
        exit = exitTransition,
    ) {
        // On a first composition with a null notice, shown is null and nothing is rendered.
        shown?.let { CompactNotice(notice = it, onDismiss = onDismiss) }
    }
}
