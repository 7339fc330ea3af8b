package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.wobble.ui.shell.blob.BlobView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ResultArtworkOverlay(
    artworkPath: String?,
    canPlay: Boolean,
    isPlaying: Boolean,
    labelText: String,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    expandedState: State<Boolean>,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val noArtwork = artworkPath == null
        val tint = DesignColors.Icon.OnMedia.primary
        // Play and pause exclude each other through isPlaying, so at most one of the three flags
        // is true.
        val showPlay = canPlay && expandedState.value && !isPlaying
        val showPause = canPlay && expandedState.value && isPlaying
        // The indicator is the collapsed counterpart of the pause button: expanded rows get a play
        // or pause control, collapsed rows only show that something is playing.
        val showIndicator = canPlay && isPlaying && !expandedState.value
        // The artwork is dimmed while a control or the playing overlay is shown.
        val artworkAlpha = if (!showPlay && !showPause && !showIndicator && !isPlaying) 1.0f else 0.2f
        SearchEverywhereArtwork(artworkPath, Modifier.fillMaxSize().alpha(artworkAlpha))
        // The scrim is drawn over the dimmed artwork and under the controls that follow.
        if (isPlaying) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        if (noArtwork) {
                            // Without artwork the placeholder colour at partial alpha is used, so
                            // the overlay stays visible on an empty tile.
                            DesignColors.Background.Placeholder.base.copy(alpha = 0.55f)
                        } else {
                            DesignColors.Background.Scrim.base
                        },
                    ),
            )
        }
        if (showPlay) {
            artworkPlaybackButton(
                icon = AppIcons.playFill(),
                contentDescription = "Play $labelText",
                onClick = onPlay,
                tint = tint,
            )
        } else if (showPause) {
            artworkPlaybackButton(
                icon = AppIcons.pauseFill(),
                contentDescription = "Pause $labelText",
                onClick = onPause,
                tint = tint,
            )
        } else if (showIndicator) {
            BlobView(true, null, true, Color.Unspecified, Modifier.size(32.dp))
        }
    }
}

/**
 * The label becomes the accessibility description and the element is announced as a button.
 */
private fun Modifier.playButtonSemantics(label: String): Modifier =
    semantics {
        contentDescription = label
        role = Role.Button
    }

private fun LayoutCoordinates.recordBoundsInWindow(state: MutableState<IntRect?>) {
    val bounds = boundsInWindow()
    // toInt truncates toward zero, so fractional window bounds like 10.7 to 42.3 become 10 to 42.
    state.value = IntRect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
}

private fun ((IntRect) -> Unit).notifyRectChanged(state: MutableState<IntRect?>) {
    // Before the first layout pass the state is null and the callback is not invoked at all.
    state.value?.let(this)
}

private fun LayoutCoordinates.recordOffsetInWindow(state: MutableState<IntOffset>) {
    val bounds = boundsInWindow()
    // Only the top-left corner is kept; width and height are dropped.
    state.value = IntOffset(bounds.left.toInt(), bounds.top.toInt())
}

@Composable
private fun ResultRowActions(
    showMembership: Boolean,
    onEmitRect: (IntRect) -> Unit,
    rowRectState: MutableState<IntRect?>,
    scope: androidx.compose.foundation.layout.RowScope,
) {
    scope.apply {
        // Library indicator; the box keeps its size when the indicator is hidden.
        Box(
            modifier = Modifier.size(TangleDesignSystem.spacing.iconSize),
            contentAlignment = Alignment.Center,
        ) {
            if (showMembership) {
                TangleTooltipArea(
                    tooltip = SearchOverlaySingletons.libraryLabelLambda,
                ) {
                    SearchOverlaySingletons.libraryIconLambda()
                }
            }
        }

        // Add-to-list button with its tooltip.
        TangleTooltipArea(
            tooltip = SearchOverlaySingletons.addToListLambda,
        ) {
            AddToListButton(onEmitRect, rowRectState)
        }
    }
}

@Composable
private fun AddToListButton(
    onEmitRect: (IntRect) -> Unit,
    rowRectState: MutableState<IntRect?>,
) {
    // Keyed on onEmitRect only; rowRectState is read at click time, so the click emits the latest
    // recorded bounds, not those from when the lambda was built.
    val plusAction = remember(onEmitRect) { { onEmitRect.notifyRectChanged(rowRectState) } }
    TangleIconButton(
        onClick = plusAction,
        modifier = Modifier
            .onGloballyPositioned { coords -> coords.recordBoundsInWindow(rowRectState) },
        icon = AppIcons.plusCircle(),
        contentDescription = "Add to list",
        size = TangleIconButtonSize.Small,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
    )
}

@Composable
private fun AlbumCell(
    primary: String,
    secondary: String,
) {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the primary line is ellipsized; the secondary line is limited to one line without
        // an ellipsis.
        TangleText(
            text = primary,
            style = TangleDesignSystem.typography.bodyStyle(),
            color = DesignColors.Text.Body.lowContrast,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank secondary line is left out entirely, so single-line cells stay one row tall.
        if (secondary.isNotBlank()) {
            TangleText(
                text = secondary,
                style = TangleDesignSystem.typography.bodyStyle(),
                color = DesignColors.Text.Body.lowContrast,
                maxLines = 1,
            )
        }
    }
}

private fun recordMeasuredSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun recordOverlaySize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

// Offset lambda body that always yields the same position.
private fun Density.fixedOffset(offset: IntOffset): IntOffset = offset

private fun launchTagUpdate(
    scope: CoroutineScope,
    onSetTag: suspend (Tag, Boolean) -> Unit,
    tag: Tag,
    enabled: Boolean,
    checkedState: MutableState<Boolean>,
) {
    // The coroutine runs in the caller's scope, so cancelling that scope also drops a pending tag
    // update and its state change.
    scope.launch {
        onSetTag(tag, enabled)
        // The checked state changes only after onSetTag returns, so the checkbox never shows a
        // value the update has not reached; if onSetTag throws, the state keeps its old value.
        checkedState.value = enabled
    }
}

private fun updateFilterText(state: MutableState<String>, text: String) {
    state.value = text
}
