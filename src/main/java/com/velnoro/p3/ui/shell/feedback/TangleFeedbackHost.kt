/*
 * Shows the feedback notifications held by a shared FeedbackSink as an animated stack.
 * TangleFeedbackHost collects the sink's list, filters it by scope and shell chrome, and caps it.
 * It then lays out the stack inline for compact chrome, or inside a non-focusable popup otherwise.
 * AnimatedFeedbackStack keeps its own copy of the items so that removed ones stay on screen until
 * their exit animation ends. Each item runs its own auto-dismiss timer and progress fill and
 * builds at most two buttons. Every dismissal goes back to the sink by id, which changes the
 * collected list and starts the cycle again.
 */
package com.velnoro.p3.ui.shell.feedback

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackDestination
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.NotificationAction
import com.velnoro.p3.ui.designsystem.components.TangleNotification
import com.velnoro.p3.ui.designsystem.components.TangleNotificationProgressAppearance
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifier.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.isNoticeFeedback
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * When visible is true, items only fade in and out; otherwise they also slide, expand and shrink.
 * The scope decides which feedback passes filterForScope.
 */
@Composable
fun TangleFeedbackHost(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    maxCount: Int = 3,
    onAction: (FeedbackDestination) -> Unit = {},
    scope: FeedbackHostScope = FeedbackHostScope.Shell,
) {
    val feedbackScope = koinInject<FeedbackSink>()
    // collectAsState with no initial value needs a StateFlow, so every emission from the sink
    // recomposes the host with the new list.
    val feedbacks by feedbackScope.feedbacks.collectAsState()
    val chrome = LocalShellChrome.current
    val isCompact = chrome == ShellChrome.Compact
    // Filtering runs before capping, so notices hidden in compact chrome never use up one of the
    // maxCount slots.
    val filtered = feedbacks
        .filterForScope(isCompact, scope)
        .capNotifications(maxCount)

    // Compact chrome places the stack inline at full width, aligned to the start. Other chromes
    // float it in a popup.
    if (isCompact) {
        AnimatedFeedbackStack(
            feedbacks = filtered,
            onDismiss = feedbackScope::dismiss,
            visible = visible,
            onAction = onAction,
            horizontal = Alignment.Start,
            itemModifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = TangleDesignSystem.spacing.large,
                    vertical = TangleDesignSystem.spacing.small,
                ),
            modifier = modifier
                .fillMaxWidth()
                .testTag("ui-shell:feedback-host"),
        )
    } else {
        // The popup position provider works in pixels, so the large spacing token is converted
        // with the current density.
        val bottomMarginPx = with(LocalDensity.current) {
            TangleDesignSystem.spacing.large.roundToPx()
        }
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The popup is not focusable and ignores outside clicks, so it floats over the content
            // without taking focus or closing when the user taps elsewhere.
            Popup(
                popupPositionProvider = BottomMarginPositionProvider(bottomMarginPx),
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                AnimatedFeedbackStack(
                    feedbacks = filtered,
                    onDismiss = feedbackScope::dismiss,
                    visible = visible,
                    onAction = onAction,
                    horizontal = Alignment.CenterHorizontally,
                    itemModifier = Modifier
                        .padding(vertical = TangleDesignSystem.spacing.small),
                    modifier = Modifier
                        .testTag("ui-shell:feedback-host"),
                )
            }
        }
    }
}

/**
 * Keeps a local list that can run ahead of or behind feedbacks: new items are added after
 * composition, and gone items are removed only after they have animated out.
 */
@Composable
private fun AnimatedFeedbackStack(
    feedbacks: List<Feedback>,
    onDismiss: (String) -> Unit,
    visible: Boolean,
    onAction: (FeedbackDestination) -> Unit,
    horizontal: Alignment.Horizontal,
    itemModifier: Modifier,
    modifier: Modifier = Modifier,
) {
    // Keep exiting items in the list so AnimatedVisibility can animate them out
    val visibleItems = remember { mutableStateOf(feedbacks) }
    // Track which items are in the desired state
    val desiredIds = feedbacks.mapTo(mutableSetOf()) { it.id }
    // When feedbacks list changes, update visibleItems
    LaunchedEffect(feedbacks) {
        // Each kept item is swapped for its latest version so its content updates in place. An
        // item no longer in feedbacks keeps its old copy so it can animate out. For example, local
        // [A, B] and feedbacks [B', C] give [A, B'] plus new [C], so [A, B', C], and A then exits.
        val currentById = feedbacks.associateBy(Feedback::id)
        val existingMerged = itemsOf(visibleItems).map { current ->
            currentById[current.id] ?: current
        }
        val existingIds = existingMerged.mapTo(mutableSetOf(), Feedback::id)
        val newItems = feedbacks.filterNot { it.id in existingIds }
        // Add new items, keep exiting items (they'll animate out)
        setItems(visibleItems, existingMerged + newItems)
    }

    // The order on screen is the local list's order. New items always go to the end, after any
    // items still exiting.
    Column(
        modifier = modifier,
        horizontalAlignment = horizontal,
        verticalArrangement = Arrangement.Top,
    ) {
        itemsOf(visibleItems).forEach { feedback ->
            key(feedback.id) {
                // The state is remembered per key and starts false, so items present at first
                // composition also animate in. Its target follows desiredIds on every
                // recomposition.
                val visibleState = remember { MutableTransitionState(false) }.apply {
                    targetState = feedback.id in desiredIds
                }

                // Remove the item from the list once its exit animation has finished
                if (visibleState.isIdle && !visibleState.currentState && feedback.id !in desiredIds) {
                    // The list is read again when the effect runs, not taken from the loop. This
                    // stops two removals in the same frame from putting each other's item back.
                    LaunchedEffect(Unit) {
                        val currentItems = itemsOf(visibleItems)
                        val nextItems = currentItems
                            .filterNot { item -> item.id == feedback.id }
                        setItems(visibleItems, nextItems)
                    }
                }

                // The exit fade lasts 80 ms but the shrink lasts 200 ms. So a collapsing item is
                // invisible for most of its shrink.
                AnimatedVisibility(
                    visibleState = visibleState,
                    enter = if (visible) {
                        // Fade in only
                        fadeIn(tween(80))
                    } else {
                        // Fade in, slide in from half the height and expand from the top
                        fadeIn(tween(200)) +
                            slideInVertically(
                                animationSpec = tween(200, easing = MotionTokens.Easings.standardEasing),
                            ) { fullHeight -> fullHeight / 2 } +
                            expandVertically(
                                expandFrom = Alignment.Top,
                                animationSpec = tween(200, easing = MotionTokens.Easings.standardEasing),
                            )
                    },
                    exit = if (visible) {
                        // Fade out only
                        fadeOut(tween(80))
                    } else {
                        // Fade out and shrink
                        fadeOut(tween(80)) +
                            shrinkVertically(
                                animationSpec = tween(200, easing = MotionTokens.Easings.standardEasing),
                            )
                    },
                ) {
                    NotificationHostItem(
                        feedback = feedback,
                        onDismiss = onDismiss,
                        visible = visible,
                        modifier = itemModifier.testTag(itemTestTag(feedback.id)),
                        onAction = onAction,
                    )
                }
            }
        }
    }
}

/**
 * Gives each item a test tag built from its id, so tests can find a single notification.
 */
private fun itemTestTag(id: String): String = "feedback-item:$id"

// ---------------------------------------------------------------------------
// Notification host item
// ---------------------------------------------------------------------------

@Composable
private fun NotificationHostItem(
    feedback: Feedback,
    onDismiss: (String) -> Unit,
    visible: Boolean,
    modifier: Modifier = Modifier,
    onAction: (FeedbackDestination) -> Unit = {},
) {
    val visualState = feedback.toVisualState()

    // ── Progress ───────────────────────────────────────────────
    // Auto-dismissing notifications with a progress value fill their progress
    // bar up to full over the dismiss duration. Keyed on `feedback.id` so each
    // new notification starts over.
    val progress = feedback.progress
    // Keyed on the id, so a new notification starts from its own progress, or 0 if it has none,
    // not from where the previous one ended.
    val animatableProgress = remember(feedback.id) {
        Animatable(progress ?: 0f)
    }
    LaunchedEffect(
        feedback.id,
        feedback.autoDismiss,
        progress,
        feedback.autoDismissMillis,
    ) {
        // The bar jumps to the given progress, then fills to 1 over the dismiss duration. For
        // example, progress 0.25 with no autoDismissMillis fills from 0.25 to 1 over 4000 ms,
        // about when the timer below dismisses it.
        if (feedback.autoDismiss && progress != null && !feedback.isLoading) {
            animatableProgress.snapTo(progress)
            animatableProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis(feedback).toInt()),
            )
        }
    }
    // This uses the same condition as the effect. Loading items and items that don't dismiss
    // themselves show their raw progress, not the animated value.
    val displayedFeedback = if (feedback.autoDismiss && progress != null && !feedback.isLoading) {
        feedback.copy(progress = animatableProgress.value)
    } else {
        feedback
    }

    // ── Auto-dismiss ───────────────────────────────────────────
    if (visualState.autoDismiss) {
        // The timer is keyed on the whole feedback value. Any change that makes it unequal, such
        // as a new progress, restarts the full delay.
        LaunchedEffect(feedback) {
            delay(durationMillis(feedback))
            onDismiss(visualState.id)
        }
    }
    // The close button, swipe and every action button share this one callback. All of them dismiss
    // by the same id.
    val dismiss = { onDismiss(visualState.id) }

    // ── Build actions from button callbacks ──────────────────
    val actions = buildActions(feedback, dismiss)
    val destination = feedback.destination
    // The notification is clickable only when it has a destination. Otherwise no click or hover
    // modifier is added.
    val clickHandler = if (destination != null) {
        { onAction(destination) }
    } else {
        null
    }

    // ── TangleNotification visual ─────────────────────────────────
    NotificationVisual(
        feedback = displayedFeedback,
        visible = visible,
        primary = actions.primary,
        secondary = actions.secondary,
        showDismissButton = visualState.showDismissButton,
        isDismissible = visualState.showDismissButton && !feedback.isLoading,
        onDismiss = dismiss,
        modifier = modifier.semantics {
            // Error feedback interrupts assistive technology. Every other intent waits politely.
            liveRegion = if (visualState.intent == FeedbackIntent.Error) {
                LiveRegionMode.Assertive
            } else {
                LiveRegionMode.Polite
            }
        },
        onClick = clickHandler,
    )
}

/**
 * Works out the visual model again from the feedback it receives. For auto-dismissing items this
 * copy carries the animated progress value.
 */
@Composable
private fun NotificationVisual(
    feedback: Feedback,
    visible: Boolean,
    primary: NotificationAction?,
    secondary: NotificationAction?,
    showDismissButton: Boolean,
    isDismissible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val visualState = feedback.toVisualState()
    // The hand cursor and click handling go together, so a notification without a destination
    // shows neither.
    val clickModifier = if (onClick != null) {
        Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(onClick = onClick)
    } else {
        Modifier
    }
    TangleNotification(
        title = visualState.title,
        modifier = modifier
            .swipeToDismissFeedback(isDismissible, visible, onDismiss, visualState.id)
            .then(clickModifier)
            .pointerInput(Unit) {
                // Consume every pointer event that reaches the notification
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        event.changes.forEach { it.consume() }
                    }
                }
            },
        badge = visualState.titleBadge,
        contentDescription = visualState.titleAccessibleName,
        body = visualState.description,
        icon = visualState.icon,
        showProgress = visualState.showProgress,
        progressAppearance = visualState.progressAppearance,
        progress = visualState.progressLoaded,
        primaryAction = primary,
        secondaryAction = secondary,
        isDismissible = showDismissButton,
        onDismiss = onDismiss,
    )
}

/**
 * Gives a default of 4000 ms when autoDismissMillis is null. The progress fill and the dismiss
 * delay both use this value.
 */
fun durationMillis(feedback: Feedback): Long = feedback.autoDismissMillis ?: 4_000L

/**
 * Body text joins message, detail and hint with spaces and skips nulls. It becomes null when the
 * result is blank. A progress bar shows while loading or when a progress value is set, and it is
 * indeterminate only when there is no value.
 */
fun Feedback.toVisualState(): TangleFeedbackModel = TangleFeedbackModel(
    id = id,
    title = title,
    titleBadge = titleBadge,
    titleAccessibleName = titleAccessibleName,
    description = listOfNotNull(message, detail, hint)
        .joinToString(" ")
        .takeUnless { it.isBlank() },
    icon = icon.toImageVector(),
    showProgress = isLoading || progress != null,
    progressAppearance = if (progress == null) {
        TangleNotificationProgressAppearance.Indeterminate
    } else {
        TangleNotificationProgressAppearance.Determinate
    },
    progressLoaded = progress ?: 0f,
    showDismissButton = isDismissible,
    intent = intent,
    autoDismiss = autoDismiss,
    autoDismissDurationMillis = autoDismissMillis,
)

/**
 * Build typed NotificationActions from a Feedback's button callbacks.
 * The onDismiss callback is called before each button action.
 */
private fun buildActions(
    item: Feedback,
    onDismiss: () -> Unit,
): NotificationActions {
    // Candidates are added in order: Stop, then primary, then secondary. Primary and secondary
    // need both a label and a callback, while Stop has a fixed label. Each one dismisses before
    // running its own callback.
    val buttons = buildList {
        // Stop button first
        val onStop = item.onStop
        if (onStop != null) {
            add(NotificationAction("Stop") {
                onDismiss()
                onStop()
            })
        }
        // Primary button
        val primaryLabel = item.primaryLabel
        if (primaryLabel != null) {
            val onPrimary = item.onPrimary
            if (onPrimary != null) {
                add(NotificationAction(primaryLabel) {
                    onDismiss()
                    onPrimary()
                })
            }
        }
        // Secondary button
        val secondaryLabel = item.secondaryLabel
        if (secondaryLabel != null) {
            val onSecondary = item.onSecondary
            if (onSecondary != null) {
                add(NotificationAction(secondaryLabel) {
                    onDismiss()
                    onSecondary()
                })
            }
        }
    }
    // Only the first two candidates are used, so when all three exist the secondary button is
    // dropped. With two, their slots are swapped: with Stop and primary, the primary button takes
    // the primary slot and Stop takes the secondary slot.
    val visible = buttons.take(2)
    return when (visible.size) {
        0 -> NotificationActions(null, null)
        1 -> NotificationActions(visible[0], null)
        else -> NotificationActions(visible[1], visible[0])
    }
}

/**
 * Hidden feedback is always dropped. Outside the Shell scope only the feedback with the fixed
 * onboarding id gets through. Compact chrome also drops feedback for which isNoticeFeedback holds.
 */
fun List<Feedback>.filterForScope(
    isCompact: Boolean,
    scope: FeedbackHostScope,
): List<Feedback> {
    val scoped = filter { feedback ->
        feedback.isShown && (
            scope == FeedbackHostScope.Shell ||
                feedback.id == "onboarding-login-success"
            )
    }
    return if (isCompact) scoped.filterNot(::isNoticeFeedback) else scoped
}

/**
 * Caps the list at [max] items: protected notifications are kept first and
 * any remaining slots go to the other notifications. The original order is
 * preserved.
 */
fun List<Feedback>.capNotifications(max: Int): List<Feedback> {
    // A list already within the limit is returned unchanged, including its original order.
    if (size <= max) return this

    val protectedItems = filter(Feedback::isProtectedNotification)
    // Protected items get slots first, up to max. Regular items fill what is left, in list order.
    // For example, max 3 and [r1, p1, r2, p2, r3] keep p1 and p2 plus r1, giving [r1, p1, p2].
    val protectedIds = protectedItems.take(max).mapTo(mutableSetOf()) { it.id }
    val remainingSlots = max - protectedIds.size
    val regularIds = filterNot(Feedback::isProtectedNotification)
        .take(remainingSlots.coerceAtLeast(0))
        .mapTo(mutableSetOf()) { it.id }
    val keepIds = protectedIds + regularIds

    // Items are kept by id, so entries that share an id are kept or dropped together, and the list
    // order is preserved.
    return filter { it.id in keepIds }
}

/**
 * A notification is "protected" if it does not dismiss itself, is loading,
 * or has a progress value.
 */
private fun Feedback.isProtectedNotification(): Boolean = !autoDismiss || isLoading || progress != null

/**
 * A null icon maps to no image. Each enum value picks its own vector from AppIcons.
 */
private fun FeedbackIcon?.toImageVector(): ImageVector? = when (this) {
    null -> null
    FeedbackIcon.Clipboard -> AppIcons.clipboardText
    FeedbackIcon.Check -> AppIcons.check
    FeedbackIcon.Plug -> AppIcons.plug
    FeedbackIcon.Warning -> AppIcons.warningOctagon
    FeedbackIcon.Tangle -> AppIcons.tangleSource
}

/**
 * Reads and writes of the local item list go through these two helpers.
 */
private fun itemsOf(state: State<List<Feedback>>): List<Feedback> = state.value

private fun setItems(
    state: MutableState<List<Feedback>>,
    items: List<Feedback>,
) {
    state.value = items
}
