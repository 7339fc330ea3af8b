/*
 * Renders the cells of a sync-source table: a header cell, a source identity cell, a status cell
 * and an actions cell, each wrapped by the private TableCell, which pads its content and can draw
 * a bottom divider. SyncSourceStatusContent does most of the work. It derives a loading state from
 * the status and from whether the shell chrome is compact, spins the status icon while loading,
 * and drives a progress bar through an Animatable that a LaunchedEffect updates whenever the
 * status, progress, indeterminate flag or completion flag changes. Remembered flags keep the
 * previous run's values across recompositions, so the effect can reset the bar, move it forward,
 * play a completion sweep to full, or clear it. The actions cell picks one control per
 * SyncSourceActionState and adds a settings button when a settings callback is supplied.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleProgressBarSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.DividerColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Header cell with xxs vertical padding, tighter than TableCell's md default, so the header row
 * stays short; the label is kept to one ellipsized line.
 */
@Composable
fun SyncSourceTableHeader(
    label: String,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    startPadding: Dp = TangleDesignSystem.spacing.md,
    endPadding: Dp = TangleDesignSystem.spacing.md,
) {
    TableCell(
        modifier = modifier,
        showDivider = showDivider,
        verticalPadding = TangleDesignSystem.spacing.xxs,
        startPadding = startPadding,
        endPadding = endPadding,
    ) {
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelLarge,
            color = DesignColors.Dark.Secondary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Identity cell showing the source icon and label, optionally preceded by caller-supplied leading
 * content.
 */
@Composable
fun SyncSourceIdentityCell(
    kind: SourceKind,
    label: String,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    startPadding: Dp = TangleDesignSystem.spacing.md,
    endPadding: Dp = TangleDesignSystem.spacing.md,
    leadingContent: (@Composable () -> Unit)? = null,
    leadingContentSpacing: Dp = TangleDesignSystem.spacing.lg,
) {
    TableCell(
        modifier = modifier,
        showDivider = showDivider,
        verticalPadding = TangleDesignSystem.spacing.sm,
        startPadding = startPadding,
        endPadding = endPadding,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer is added only together with leading content, so without it the icon
            // starts right at the cell's start padding.
            if (leadingContent != null) {
                leadingContent()
                Spacer(modifier = Modifier.width(leadingContentSpacing))
            }
            // The icon and the label are spaced xl apart, independently of leadingContentSpacing.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.xl),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleSourceIcon(
                    kind = kind,
                    modifier = Modifier.size(SizeTokens.IconSizes.size32),
                )
                TangleText(
                    text = label,
                    style = TangleDesignSystem.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Status cell that uses TableCell's default md vertical padding and passes both motion flags
 * through unchanged.
 */
@Composable
fun SyncSourceStatusCell(
    status: SyncSourceStatusData,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    disableAnimations: Boolean = false,
    continuousMotion: Boolean = true,
) {
    TableCell(modifier = modifier, showDivider = showDivider) {
        SyncSourceStatusContent(
            status = status,
            disableAnimations = disableAnimations,
            continuousMotion = continuousMotion,
        )
    }
}

/**
 * disableAnimations turns off the icon spin, the status crossfade and the bar's expand/shrink, and
 * makes the bar static. With continuousMotion false, a completion that is already present at first
 * composition is not animated.
 */
@Composable
fun SyncSourceStatusContent(
    status: SyncSourceStatusData,
    disableAnimations: Boolean = false,
    continuousMotion: Boolean = true,
) {
    val compactChrome = LocalShellChrome.current == ShellChrome.Compact
    // In compact chrome a queued source hides its own progress bar (see shouldShowProgressBar) and
    // is not treated as loading.
    val showCompactHeaderProgress = compactChrome && status.queued
    // In compact chrome, Restoring forces the bar to a fixed 0.25 with shimmer, whatever progress
    // is reported.
    val showCompactBlockingProgress = compactChrome && status.status == SyncSourceStatus.Restoring

    // Same rule as isSyncInProgress. For example, Syncing plus queued in compact chrome is not
    // loading, Syncing in non-compact chrome is loading, and Restoring always is.
    val isLoading =
        (
            (
                status.status == SyncSourceStatus.Syncing ||
                    status.status == SyncSourceStatus.Connecting
                ) &&
                (!compactChrome || !status.queued)
            ) ||
            status.status == SyncSourceStatus.Restoring
    // The infinite transition exists only in the loading branch, so leaving that branch drops it
    // and the next loading phase starts from 0°. The icon makes one linear 0→360° turn every 1000
    // ms and then restarts.
    val iconRotation = if (disableAnimations || !isLoading) {
        0f
    } else {
        val transition = rememberInfiniteTransition(label = "sync-status")
        val rotation by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "sync-status-rotation",
        )
        rotation
    }
    // A null progress seeds the bar at 0; whether the bar is shown at all still depends on
    // status.progress being non-null (or indeterminate).
    val progressValue = status.progress ?: 0f
    // Unlike isLoading, this ignores queued and excludes Restoring, so a queued Syncing source
    // still advances its stored progress.
    val isActiveProgress = status.status == SyncSourceStatus.Syncing || status.status == SyncSourceStatus.Connecting
    // Highest progress target reached in the current determinate run; it keeps the bar from moving
    // backwards when a lower value arrives.
    val displayedProgress = remember { mutableFloatStateOf(0f) }
    // Starts true only when a completion should play with continuous motion on; while true, a
    // completing status keeps its bar visible.
    val isCompletionVisible = remember { mutableStateOf(status.animateCompletion && continuousMotion) }
    // True only until the effect's first run, so at most the initial completion can be skipped.
    val skipNextAnimation = remember { mutableStateOf(true) }
    // Previous-run values, compared in the effect to detect a switch into active progress or out
    // of indeterminate mode.
    val wasActiveProgress = remember { mutableStateOf(isActiveProgress) }
    val wasIndeterminate = remember { mutableStateOf(status.indeterminate) }
    // A completing status starts the Animatable at 0.25 so its sweep runs 0.25→1. Otherwise it
    // starts at the clamped progress, so 1.4 starts at 1.0.
    val progressAnimation = remember { Animatable(if (status.animateCompletion) 0.25f else progressValue.coerceIn(0f, 1f)) }

    // Each key change cancels the running coroutine, including any animateTo in flight, and starts
    // again with the new values. continuousMotion is not a key.
    LaunchedEffect(status.status, status.progress, status.indeterminate, status.animateCompletion) {
        // Without continuous motion, a completion present on first composition is shown without animating.
        val shouldSkipAnimation = skipNextAnimation.value && !continuousMotion && status.animateCompletion
        // Cleared before any branch runs, so later runs never take the skip path.
        skipNextAnimation.value = false
        if (shouldSkipAnimation) {
            // Marking the source inactive makes the next active status take the reset path. Hiding
            // completion keeps the bar invisible, because animateCompletion requires
            // isCompletionVisible.
            wasActiveProgress.value = false
            isCompletionVisible.value = false
            return@LaunchedEffect
        }

        // A reset happens only when entering active progress from an inactive state. Example:
        // Synced then Syncing at 0.1 jumps straight to 0.1 instead of tweening down from the old
        // value.
        val shouldResetProgress = isActiveProgress && !wasActiveProgress.value && !status.animateCompletion
        // While indeterminate, or just after leaving it, the new progress is taken as is even if
        // lower, instead of through the max rule; animateTo still tweens to it.
        val shouldSnapProgress = status.indeterminate || wasIndeterminate.value
        // Updated after the flags above have been computed, so those flags read the previous run's
        // values.
        wasActiveProgress.value = isActiveProgress
        wasIndeterminate.value = status.indeterminate
        // Branch order matters: the reset check comes before the general active case, and
        // completion runs only when progress is not active.
        when {
            shouldResetProgress -> {
                displayedProgress.floatValue = progressValue.coerceIn(0f, 1f)
                progressAnimation.snapTo(displayedProgress.floatValue)
            }
            isActiveProgress -> {
                displayedProgress.floatValue = if (shouldSnapProgress) {
                    progressValue.coerceIn(0f, 1f)
                } else {
                    // The maximum is monotonic: with 0.6 displayed, a report of 0.4 stays at 0.6,
                    // and a report of 0.8 tweens to 0.8 over 650 ms. The value is clamped only in
                    // the animation target.
                    maxOf(displayedProgress.floatValue, progressValue)
                }
                progressAnimation.animateTo(
                    targetValue = displayedProgress.floatValue.coerceIn(0f, 1f),
                    animationSpec = tween(durationMillis = 650),
                )
            }
            // The bar stays visible while it sweeps to full over 650 ms, then hides. If a key
            // changes mid-sweep, the coroutine ends before the hide, and the flag keeps its value
            // until a later branch sets it.
            status.animateCompletion -> {
                isCompletionVisible.value = true
                progressAnimation.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(durationMillis = 650),
                )
                isCompletionVisible.value = false
            }
            else -> {
                // Inactive with no completion: the bar is cleared at once rather than animated
                // down.
                displayedProgress.floatValue = 0f
                progressAnimation.snapTo(0f)
                isCompletionVisible.value = false
            }
        }
    }
    // Reading the Animatable value during composition recomposes this content on every animation
    // frame.
    val displayedProgressValue = progressAnimation.value

    Column {
        // Fades in over 200 ms with emphasized easing and fades out over 120 ms; disableAnimations
        // swaps instantly.
        val statusTransitionSpec: AnimatedContentTransitionScope<SyncSourceStatusData>.() -> ContentTransform = {
            if (disableAnimations) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                fadeIn(
                    animationSpec = tween(
                        durationMillis = 200,
                        easing = MotionTokens.Easings.EmphasizedEasing,
                    ),
                    initialAlpha = 0f,
                ) togetherWith fadeOut(
                    animationSpec = tween(durationMillis = 120),
                    targetAlpha = 0f,
                )
            }
        }

        // Because the content key is the status enum, a change only to progress, label or
        // supporting text updates in place; only a change of status kind crossfades.
        AnimatedContent(
            targetState = status,
            transitionSpec = statusTransitionSpec,
            contentKey = { it.status },
            label = "sync-status-line",
        ) { animatedStatus ->
            val color = when (animatedStatus.status) {
                SyncSourceStatus.Synced -> DesignColors.Dark.Tertiary.tone1
                SyncSourceStatus.SyncFailed, SyncSourceStatus.AccountDisconnected -> DesignColors.Dark.Tertiary.tone3
                SyncSourceStatus.WaitingToSync, SyncSourceStatus.Interrupted -> DesignColors.Dark.Tertiary.tone2
                else -> DesignColors.Dark.Primary.tone4
            }
            val icon = when (animatedStatus.status) {
                SyncSourceStatus.Synced -> AppIcons.check
                SyncSourceStatus.SyncFailed, SyncSourceStatus.AccountDisconnected -> AppIcons.warningOctagon
                SyncSourceStatus.WaitingToSync -> AppIcons.arrowsLeftRight
                SyncSourceStatus.Interrupted -> AppIcons.pauseFill
                else -> AppIcons.arrowsClockwise
            }
            // Evaluated per animated status, so the outgoing status in a crossfade keeps its own
            // spin decision, though every status reads the same shared iconRotation.
            val isAnimatedStatusLoading = isSyncInProgress(animatedStatus, compactChrome)
            Row(
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleIcon(
                    imageVector = icon,
                    contentDescription = animatedStatus.label,
                    modifier = Modifier
                        .size(SizeTokens.IconSizes.size20)
                        .graphicsLayer {
                            // Rotation is read inside the layer block, so spinning updates only
                            // the layer and does not recompose the row.
                            if (isAnimatedStatusLoading) {
                                rotationZ = iconRotation
                            }
                        },
                    tint = color,
                )
                // Compact chrome shows a single statusText line, and supporting text is dropped.
                if (compactChrome) {
                    TangleText(
                        text = statusText(animatedStatus),
                        style = TangleDesignSystem.typography.bodySmall,
                        color = color,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    TangleText(
                        text = animatedStatus.label,
                        style = TangleDesignSystem.typography.bodySmall,
                        color = color,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Copied into a local value so the null check smart-casts it.
                    val supportingText = animatedStatus.supportingText
                    if (supportingText != null) {
                        TangleText(
                            text = "— $supportingText",
                            style = TangleDesignSystem.typography.bodySmall,
                            color = DesignColors.Dark.Secondary.tone1,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // Compact Restoring is always shown; a compact queued source is otherwise hidden. In all
        // other cases the bar needs a progress value or indeterminate mode, and a completing
        // status shows it only while its sweep runs. Example: non-compact Synced with
        // animateCompletion shows for 650 ms, then hides.
        val shouldShowProgressBar = showCompactBlockingProgress ||
            (
                !showCompactHeaderProgress &&
                    (status.progress != null || status.indeterminate) &&
                    (!status.animateCompletion || isCompletionVisible.value)
                )
        // The bar expands and fades in over 300 ms; on exit it shrinks over 300 ms and fades out
        // over 200 ms.
        AnimatedVisibility(
            visible = shouldShowProgressBar,
            enter = if (disableAnimations) {
                EnterTransition.None
            } else {
                expandVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = MotionTokens.Easings.EmphasizedEasing,
                    ),
                ) + fadeIn(animationSpec = tween(300))
            },
            exit = if (disableAnimations) {
                ExitTransition.None
            } else {
                shrinkVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = MotionTokens.Easings.EmphasizedEasing,
                    ),
                ) + fadeOut(animationSpec = tween(200))
            },
        ) {
            // Compact Restoring shows a fixed 0.25 with shimmer; any other case shows the animated
            // value, with shimmer only when indeterminate.
            TangleProgressBar(
                progress = if (showCompactBlockingProgress) 0.25f else displayedProgressValue,
                showShimmer = status.indeterminate || showCompactBlockingProgress,
                size = TangleProgressBarSize.Small,
                isStatic = disableAnimations,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = TangleDesignSystem.spacing.extraSmall)
                    .testTag("sync-source-progress-bar"),
            )
        }
    }
}

/**
 * Actions cell that shows at most one state control plus an optional settings button. The primary,
 * retry and connect callbacks default to no-ops.
 */
@Composable
fun SyncSourceActionsCell(
    state: SyncSourceActionState,
    onResumeAction: () -> Unit,
    onSettingsAction: (() -> Unit)?,
    onPrimaryAction: () -> Unit = {},
    onRetryAction: () -> Unit = {},
    onConnectAction: () -> Unit = {},
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
) {
    TableCell(
        modifier = modifier,
        showDivider = showDivider,
        verticalPadding = TangleDesignSystem.spacing.sm,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (state) {
                SyncSourceActionState.Syncing -> {
                    // The stop control reads "Stop" in compact chrome and "Cancel" otherwise, and
                    // calls onPrimaryAction.
                    TangleButton(
                        label = stopOrCancelLabel(LocalShellChrome.current == ShellChrome.Compact),
                        onClick = onPrimaryAction,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.close,
                        trailingIcon = null,
                    )
                }

                SyncSourceActionState.Reviewing -> {
                    TangleText(
                        text = "Reviewing",
                        style = TangleDesignSystem.typography.bodySmall,
                        color = DesignColors.Dark.Secondary.tone1,
                    )
                }

                SyncSourceActionState.Interrupted -> {
                    TangleButton(
                        label = "Resume",
                        onClick = onResumeAction,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.arrowsClockwise,
                        trailingIcon = null,
                    )
                }

                SyncSourceActionState.SyncFailed -> {
                    TangleButton(
                        label = "Retry",
                        onClick = onRetryAction,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Destructive,
                        leadingIcon = AppIcons.arrowClockwise,
                        trailingIcon = null,
                    )
                }

                SyncSourceActionState.AccountDisconnected -> {
                    TangleButton(
                        label = "Connect",
                        onClick = onConnectAction,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Destructive,
                        leadingIcon = AppIcons.plug,
                        trailingIcon = null,
                    )
                }

                // The Default state runs the same onResumeAction as Interrupted, shown as an
                // icon-only ghost button.
                SyncSourceActionState.Default -> {
                    TangleIconButton(
                        onClick = onResumeAction,
                        icon = AppIcons.arrowsClockwise,
                        contentDescription = "Sync source",
                        size = TangleIconButtonSize.Small,
                        appearance = TangleButtonAppearance.Ghost,
                        tone = TangleButtonTone.Neutral,
                    )
                }

                // No state control is shown for these states; only the settings button may appear.
                SyncSourceActionState.SyncsElsewhere, SyncSourceActionState.Restoring -> {
                    Unit
                }
            }
            // The settings button always follows the state control, spaced lg from it.
            if (onSettingsAction != null) {
                TangleIconButton(
                    onClick = onSettingsAction,
                    icon = AppIcons.slidersHorizontal,
                    contentDescription = "Source settings",
                    size = TangleIconButtonSize.Small,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                )
            }
        }
    }
}

/**
 * Shared cell wrapper. fillMaxHeight makes the cell span its row's height, so the bottom dividers
 * of side-by-side cells sit at the same line.
 */
@Composable
private fun TableCell(
    modifier: Modifier,
    showDivider: Boolean,
    verticalPadding: Dp = TangleDesignSystem.spacing.md,
    startPadding: Dp = TangleDesignSystem.spacing.md,
    endPadding: Dp = TangleDesignSystem.spacing.md,
    content: @Composable () -> Unit,
) {
    // Read during composition and captured by the draw lambda.
    val dividerColor = DividerColors.line
    Box(
        modifier = modifier
            .fillMaxHeight()
            .then(
                if (showDivider) {
                    // Placed before the padding modifier, so the drawn size is the whole cell and
                    // the 1 px line spans its full width along the bottom edge.
                    Modifier.drawBehind {
                        drawLine(
                            color = dividerColor,
                            start = Offset(x = 0f, y = size.height),
                            end = Offset(x = size.width, y = size.height),
                            strokeWidth = 1f,
                        )
                    }
                } else {
                    Modifier
                },
            )
            .padding(
                start = startPadding,
                top = verticalPadding,
                end = endPadding,
                bottom = verticalPadding,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        content()
    }
}

/**
 * Chooses the stop-control label: "Stop" in compact chrome, "Cancel" otherwise.
 */
fun stopOrCancelLabel(isCompactChrome: Boolean): String =
    if (isCompactChrome) "Stop" else "Cancel"

/**
 * Connecting or Syncing count as in progress unless queued in compact chrome; Restoring always
 * counts. Example: Connecting, queued, non-compact gives true.
 */
fun isSyncInProgress(status: SyncSourceStatusData, compactChrome: Boolean): Boolean =
    (
        (status.status == SyncSourceStatus.Syncing || status.status == SyncSourceStatus.Connecting) &&
        (!compactChrome || !status.queued)
    ) || status.status == SyncSourceStatus.Restoring
