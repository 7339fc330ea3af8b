/*
 * Draws the desktop player's floating pieces: a bar with the queue toggle, the playing label,
 * previous and next, optional host controls, play-on and close; a queue panel; and a card for a
 * remote session. Every value arrives as a parameter and every action leaves through a callback,
 * so the only state kept here is the queue list's scroll state. The queue panel reads the size,
 * current index and order of a PlaybackQueue, and it asks for each row's title and artist through
 * resolve by display index. It reports the on-screen index range through onVisibleRangeChanged,
 * and it reads resolverKey so that rows rebuild when the caller's resolver changes. The queue
 * panel and the remote card share one width and one surface modifier, and the bar and the card
 * share the play-on button.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.playback.playon.RemotePlayback
import com.velnoro.p3.playback.queue.PlaybackQueue
import com.velnoro.p3.playback.queue.PlaybackQueueItem
import com.velnoro.player.ui.components.playerDragHandle
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClick
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Surfaces
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputSize
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

/**
 * Both the queue panel and the remote card use this width, so the two panels line up when shown in
 * the same place.
 */
private val QueuePanelWidth = 320.dp
private val PlayerBarHeight = 36.dp
/**
 * Only the lazy list is capped at this height and scrolls beyond it; the Skip samples row above it
 * sits outside the cap and always stays visible.
 */
private val QueueListMaxHeight = 360.dp

/**
 * The desktop player bar: the queue toggle, the label of what is playing,
 * previous, next, optional host controls, the play-on button and close.
 * The whole bar is the drag handle.
 */
@Composable
fun DesktopPlayerBar(
    nowPlaying: String?,
    queueOpen: Boolean,
    prevEnabled: Boolean,
    nextEnabled: Boolean,
    onQueueToggle: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onPlayOn: (() -> Unit)?,
    onClose: () -> Unit,
    trailingControls: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val m = TangleDesignSystem.spacing
    // Only the top corners are rounded; the bottom corners stay square.
    val barShape = RoundedCornerShape(
        topStart = TangleDesignSystem.radii.large,
        topEnd = TangleDesignSystem.radii.large,
    )
    // Clip comes before background so the fill follows the rounded shape. The drag handle is
    // applied before the padding, so the padded edges of the bar can start a drag too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(PlayerBarHeight)
            .clip(barShape)
            .background(Surfaces.TangleDialogDefaults.colors.surface)
            .playerDragHandle()
            .padding(horizontal = m.space4)
            .testTag("desktop-player-bar"),
        horizontalArrangement = Arrangement.spacedBy(m.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The queue panel's own toggle. It states whether the queue is open,
        // so a screen reader hears it and not only the tone.
        TangleIconButton(
            icon = AppIcons.queue(),
            contentDescription = if (queueOpen) {
                "Hide the tracks that play next"
            } else {
                "Show the tracks that play next"
            },
            onClick = onQueueToggle,
            appearance = TangleButtonAppearance.Ghost,
            tone = if (queueOpen) TangleButtonTone.Brand else TangleButtonTone.Neutral,
            modifier = Modifier
                .semantics { setOpenClosedSemantics(queueOpen) }
                .testTag("desktop-queue-toggle"),
        )

        // The thing playing: one line, truncated to width so the controls on
        // the right are never pushed off. Clicking it toggles the queue.
        Box(modifier = Modifier.weight(1f)) {
            // When nothing is playing the Box is left empty, but its weight(1f) still takes the
            // free width, so the buttons stay at the right edge.
            if (nowPlaying != null) {
                // The label calls the same onQueueToggle as the queue button, so both open and
                // close the same panel.
                TangleText(
                    text = "From $nowPlaying",
                    style = TangleDesignSystem.typography.labelMedium,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                        .tangleClick(onClick = onQueueToggle)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = m.space4, vertical = m.space4)
                        .testTag("desktop-player-label"),
                )
            }
        }

        // Transport: disabled at the ends of the queue rather than hidden,
        // so the bar doesn't shift as tracks change.
        TangleIconButton(
            icon = AppIcons.skipBack(),
            contentDescription = "Previous",
            onClick = onPrev,
            enabled = prevEnabled,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
            modifier = Modifier.testTag("desktop-player-previous"),
        )
        TangleIconButton(
            icon = AppIcons.skipForward(),
            contentDescription = "Next",
            onClick = onNext,
            enabled = nextEnabled,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
            modifier = Modifier.testTag("desktop-player-next"),
        )

        // Host-specific controls, if the host supplies any.
        trailingControls?.invoke(this)

        // The play-on button is present only when the host passes a callback; a null onPlayOn
        // leaves no slot for it in the row.
        onPlayOn?.let { PlayOnButton(it) }

        // Close is always the last control, after any host controls and play-on.
        TangleIconButton(
            icon = AppIcons.close(),
            contentDescription = "Close",
            onClick = onClose,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
        )
    }
}

/**
 * The queue panel: the "Skip samples" control on top, then one row per queued
 * item. The current item is marked by text colour only; the whole row clicks.
 * Titles come through the resolver.
 */
@Composable
fun DesktopPlayerQueue(
    queue: PlaybackQueue?,
    resolverKey: Int,
    resolve: (Int) -> PlaybackQueueItem?,
    onVisibleRangeChanged: (IntRange) -> Unit,
    onSkipItem: (Int) -> Unit,
    skipSamples: Boolean,
    onSkipSamplesChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val m = TangleDesignSystem.spacing
    Column(
        modifier = modifier
            .width(QueuePanelWidth)
            .desktopQueueSurface()
            .testTag("desktop-queue-panel"),
        verticalArrangement = Arrangement.Top,
    ) {
        // The skip-samples row is drawn before the null check, so it shows even when there is no
        // queue.
        DesktopSkipSamplesRow(skipSamples = skipSamples, onSkipSamplesChange = onSkipSamplesChange)

        // With no queue the panel shows only the switch row and this hint; no list state or
        // effects are created.
        if (queue == null) {
            TangleText(
                text = "Play a track from a list or the Library and the rest of " +
                    "it plays next.",
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                modifier = Modifier.padding(horizontal = m.space24, vertical = m.space16),
            )
            // The return leaves only the Column's content lambda. rememberLazyListState and both
            // effects below are skipped while queue is null, so a fresh scroll state is made when
            // a queue first appears, and its starting index applies then.
            return@Column
        }

        // Open on the current track, with a couple of the tracks before it.
        val beforeCurrent = 2
        // The list opens with up to two earlier rows above the current one. For example,
        // currentIndex 5 gives a first visible index of 3, and currentIndex 1 gives -1, which is
        // raised to 0. The state is remembered, so this starting value is used once; later changes
        // are handled by the effect below.
        val state = rememberLazyListState(
            initialFirstVisibleItemIndex = (queue.currentIndex - beforeCurrent).coerceAtLeast(0),
        )

        // Keep the current row on screen as the current index changes.
        LaunchedEffect(queue.currentIndex) {
            // The visible rows are read once when the effect starts, not watched, so this check
            // runs only when currentIndex changes.
            val visible = state.layoutInfo.visibleItemsInfo
            val onScreen = visible.any { it.index == queue.currentIndex }
            // An empty list of visible rows means nothing has been laid out yet; the starting
            // index already covers that case, so no scroll is made. If rows 3 to 10 are on screen
            // and the current index moves from 5 to 6, nothing scrolls. If it jumps to 40, the
            // list animates to row 38.
            if (visible.isNotEmpty() && !onScreen) {
                val target = (queue.currentIndex - beforeCurrent).coerceAtLeast(0)
                state.animateScrollToItem(target)
            }
        }

        // Report which rows are on screen, so their titles can be resolved.
        LaunchedEffect(state, queue.order) {
            // snapshotFlow re-runs this block whenever the layout info changes, and it emits only
            // when the pair differs from the last one. Before any row is laid out, both ends fall
            // back to currentIndex, giving a one-item range. The effect is keyed on queue.order,
            // so a reordered queue restarts collection and the range is reported again even when
            // the indices stay the same.
            snapshotFlow {
                state.layoutInfo.visibleItemsInfo.let { info ->
                    (info.firstOrNull()?.index ?: queue.currentIndex) to
                        (info.lastOrNull()?.index ?: queue.currentIndex)
                }
            }.collect { (first, last) -> onVisibleRangeChanged(first..last) }
        }

        // The list gets its own horizontal and bottom padding inside the panel; the skip row above
        // spans the full width.
        LazyColumn(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = QueueListMaxHeight)
                .padding(horizontal = m.space8)
                .padding(bottom = m.space8),
        ) {
            // Keys are display positions, not item identities. After a reorder, row N keeps key N,
            // and its content changes only through resolve and the resolverKey read below.
            items(queue.size, key = { it }) { displayIndex ->
                // Reading the key ties the rows to the resolver, so they are
                // rebuilt when it changes.
                resolverKey
                // resolve can return null for a row whose data is not yet available; the row then
                // shows placeholders instead of being left out, so row count and positions stay
                // fixed.
                val item = resolve(displayIndex)
                DesktopPlayerListRow(
                    index = displayIndex,
                    item = item,
                    isCurrent = displayIndex == queue.currentIndex,
                    onClick = { onSkipItem(displayIndex) },
                )
            }
        }
    }
}

/**
 * Draws one queue entry. The whole row is the click target, and its children are merged into one
 * node for accessibility.
 */
@Composable
private fun DesktopPlayerListRow(
    index: Int,
    item: PlaybackQueueItem?,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    val m = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .tangleClick(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            // The playing track is marked by text colour; its state is also
            // stated once, on the row, for screen readers.
            .semantics(mergeDescendants = true) { setPlayingSemantics(isCurrent) }
            .padding(horizontal = m.space20, vertical = m.space4)
            .testTag(MobileQueueKeys.queueItemKey(index)),
        horizontalArrangement = Arrangement.spacedBy(m.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the row's width, so long titles and artists are cut off with
        // an ellipsis instead of growing the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // A null item shows a single ellipsis character as the title and an empty artist line,
            // so unresolved rows keep the same two-line height.
            TangleText(
                text = item?.title ?: "…",
                style = TangleDesignSystem.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = when {
                    // Text colour is the only visual mark of the current row; the row's semantics
                    // carry the same fact for screen readers.
                    isCurrent -> DesignColors.AccentTheme.AccentSecondary.tone3
                    else -> DesignColors.DarkTheme.DarkPrimary.tone1
                },
            )
            TangleText(
                text = item?.artist.orEmpty(),
                style = TangleDesignSystem.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}

/**
 * The queue panel's "Skip samples" control: a clickable row with a switch,
 * inside a tooltip, followed by a one-pixel divider.
 */
@Composable
private fun DesktopSkipSamplesRow(skipSamples: Boolean, onSkipSamplesChange: (Boolean) -> Unit) {
    val m = TangleDesignSystem.spacing
    TangleTooltipArea(
        tooltip = DesktopPlayerQueueSingletons.TooltipFn,
    ) {
        // A click on the row sends the opposite of the value passed in. The row toggles nothing
        // itself; the switch changes only when the caller passes the new value back.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DesignColors.Background.Fill.tone3)
                .tangleClick(onClick = { onSkipSamplesChange(!skipSamples) })
                .pointerHoverIcon(PointerIcon.Hand)
                .semantics(mergeDescendants = true) { setSkipSamplesSemantics(skipSamples) }
                .padding(horizontal = m.space24, vertical = m.space6)
                .testTag("mobile-queue-skip-samples"),
            horizontalArrangement = Arrangement.spacedBy(m.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = "Skip samples",
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.labelLarge,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
            // With onCheckedChange null, the switch only shows the value, and clicks are handled
            // by the row around it.
            TangleSwitch(
                checked = skipSamples,
                onCheckedChange = null,
                size = TangleInputSize.Small,
            )
        }
    }
    // The one-pixel divider under the whole control.
    Box(modifier = Modifier.fillMaxWidth().height(TangleDesignSystem.strokes.thin).background(DesignColors.Border.Divider.base))
}

/**
 * The remote-session card: the device line with the play-on button, what is
 * playing (title, then artist), and previous / play-pause / next.
 */
@Composable
fun DesktopRemoteMiniPlayer(
    playback: RemotePlayback,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val m = TangleDesignSystem.spacing
    Column(
        modifier = modifier
            .width(QueuePanelWidth)
            .desktopQueueSurface()
            .padding(m.space16)
            .testTag("desktop-play-on-remote"),
        verticalArrangement = Arrangement.spacedBy(m.space4),
    ) {
        // The device line, with the play-on button at the end.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(m.space8),
        ) {
            // The headphones icon has a null content description, since the device name next to it
            // carries the meaning.
            TangleIcon(
                icon = AppIcons.headphones(),
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.Icon.Neutral.secondary,
            )
            // fill = false lets the name take only the width it needs, up to its share. The Spacer
            // with weight(1f) then takes the remaining width and pushes the play-on button to the
            // end.
            TangleText(
                text = playback.deviceName,
                style = TangleDesignSystem.typography.labelMedium,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.weight(1f))
            PlayOnButton(onMore)
        }
        // What is playing, title then artist.
        TangleText(
            text = playback.title ?: "Moving to ${playback.deviceName}…",
            style = TangleDesignSystem.typography.titleSmall,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null or blank artist leaves out the second line entirely, instead of drawing an empty
        // one.
        playback.artist?.takeIf { it.isNotBlank() }?.let {
            TangleText(
                text = it,
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Remote transport: prev, play/pause, next.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = m.space4),
            horizontalArrangement = Arrangement.spacedBy(m.space8, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous on the remote card is always enabled, unlike the bar's, which depends on
            // prevEnabled.
            TangleIconButton(
                icon = AppIcons.skipBack(),
                contentDescription = "Previous",
                onClick = onPrev,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
            )
            // The play/pause icon and its description both follow isPlaying. While the session is
            // moving, the button shows its loading state.
            TangleIconButton(
                icon = if (playback.isPlaying) AppIcons.pauseFill() else AppIcons.playFill(),
                contentDescription = if (playback.isPlaying) "Pause" else "Play",
                onClick = onPlayPause,
                size = TangleIconButtonSize.Medium,
                loading = playback.isMoving,
            )
            // Next is enabled only when the remote reports at least one track up next, so upNext 0
            // disables it.
            TangleIconButton(
                icon = AppIcons.skipForward(),
                contentDescription = "Next",
                onClick = onNext,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
                enabled = playback.upNext > 0,
            )
        }
    }
}

/**
 * The "Play on" button, used in the player bar and on the remote card.
 */
@Composable
private fun PlayOnButton(onClick: () -> Unit) {
    // Both placements of this button carry the same test tag.
    TangleIconButton(
        icon = AppIcons.devices(),
        contentDescription = "Play on another device",
        onClick = onClick,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        modifier = Modifier.testTag("desktop-queue-play-on"),
    )
}

/**
 * The opaque panel surface: clipped to the large radius, filled with the
 * surface colour, with a thin border around it.
 */
@Composable
private fun Modifier.desktopQueueSurface(): Modifier {
    // The border is drawn with the same shape as the clip, so it follows the rounded corners.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.large)
    val colors = Surfaces.TangleDialogDefaults.colors
    return this
        .clip(shape)
        .background(colors.surface)
        .border(TangleDesignSystem.strokes.thin, colors.border, shape)
}

/**
 * Sets only the state text; the button's own content description names the action separately.
 */
private fun SemanticsPropertyReceiver.setOpenClosedSemantics(open: Boolean) {
    stateDescription = if (open) "Open" else "Closed"
}

/**
 * Every row gets the Button role and the selected flag. Only the playing row gets a state
 * description, so other rows announce none.
 */
private fun SemanticsPropertyReceiver.setPlayingSemantics(playing: Boolean) {
    role = Role.Button
    selected = playing
    if (playing) {
        stateDescription = "Playing"
    }
}

/**
 * ToggleableState(Boolean) maps true to On and false to Off, matching the switch. This description
 * belongs to the whole merged row, whose click is the only way to toggle.
 */
private fun SemanticsPropertyReceiver.setSkipSamplesSemantics(skipSamples: Boolean) {
    role = Role.Switch
    toggleableState = ToggleableState(skipSamples)
    contentDescription = "Skip samples. Plays full tracks only. Previews and 30-second snippets are skipped."
}
