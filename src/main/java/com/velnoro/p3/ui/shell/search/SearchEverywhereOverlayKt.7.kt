package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import com.velnoro.p3.domain.core.Tag
import com.velnoro.player.ui.components.ActionListItem
import com.velnoro.player.ui.components.MembershipPopover
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.filtersForKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SpacingTokens
import com.velnoro.app.ui.shell.library.kindOfSource
import com.velnoro.p3.ui.tags.canModifyTracks
import com.velnoro.p3.ui.tags.presentationKindOf
import com.velnoro.p3.ui.tags.readOnlyReason
import kotlinx.coroutines.launch

private const val MEMBERSHIP_POPOVER_TRANSPARENT_ALPHA = 0f

/**
 * A popover that lists the given tags as checkable rows, placed near [anchorRect].
 *
 * The selected keys are loaded through [loadSelectedKeys] and each row is toggled
 * through [toggleTag]; a press outside the popover calls [onDismiss].
 */
@Composable
private fun SearchEverywhereMembershipPicker(
    tags: List<Tag>,
    anchorRect: IntRect?,
    loadSelectedKeys: suspend () -> Set<String>,
    onDismiss: () -> Unit,
    toggleTag: suspend (Tag, Boolean) -> Boolean,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the anchor so opening at a new anchor starts from an empty set until the keys for
    // it are loaded.
    var selectedKeys by remember(anchorRect) {
        mutableStateOf<Set<String>>(emptySet())
    }

    // With no anchor nothing is shown; the state above is still remembered first so the remember
    // calls keep the same order on every composition.
    anchorRect ?: return

    // Reloads the selected keys each time the anchor changes, replacing any toggles made locally.
    LaunchedEffect(anchorRect) {
        selectedKeys = loadSelectedKeys()
    }
    var contentSize by remember { mutableStateOf(IntSize.Zero) }
    var contentOffset by remember { mutableStateOf(IntOffset.Zero) }
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }

    // The anchor bounds are moved into this box's own coordinate space.
    val popoverOffset = remember(anchorRect, contentSize, contentOffset, overlaySize) {
        // Example: an anchor at window left 300 with this box at window x 100 gives bounds
        // starting at 200 in box space.
        computePopoverOffset(
            bounds = IntRect(
                left = anchorRect.left - contentOffset.x,
                top = anchorRect.top - contentOffset.y,
                right = anchorRect.right - contentOffset.x,
                bottom = anchorRect.bottom - contentOffset.y,
            ),
            contentSize = contentSize,
            overlaySize = overlaySize,
        )
    }
    // Until the popover is measured overlaySize is zero, so these bounds have no area and every
    // press counts as outside.
    val popoverBounds = IntRect(
        left = popoverOffset.x,
        top = popoverOffset.y,
        right = popoverOffset.x + overlaySize.width,
        bottom = popoverOffset.y + overlaySize.height,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { contentSize = it }
            .onGloballyPositioned { contentOffset = it.positionInWindow().round() }
            .pointerInput(popoverBounds, overlaySize) {
                awaitEachGesture {
                    // Listening on the Initial pass sees each press before the popover's own rows,
                    // so an outside press is caught even if a child would handle it.
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    if (!popoverBounds.contains(down.position.round())) {
                        // The outside press is consumed so it dismisses the picker without also
                        // reaching whatever lies beneath the overlay.
                        down.consume()
                        onDismiss()
                    }
                }
            },
    ) {
        MembershipPopover(
            filterQuery = query,
            onFilterQueryChange = { query = it },
            items = tags.map { tag ->
                val checked = tag.associationKey in selectedKeys
                ActionListItem(
                    key = tag.associationKey,
                    label = tag.name,
                    source = tag.source.source.kindOfSource(),
                    filters = presentationKindOf(tag).filtersForKind(),
                    sourceName = tag.source.source.displayName,
                    checked = checked,
                    disabledTooltip = tag.readOnlyReason(checked),
                    shared = tag.canModifyTracks(checked),
                    onClick = {
                        scope.launch {
                            // The local set only changes when the toggle reports success, so a
                            // refused change leaves the row as it was.
                            if (toggleTag(tag, checked)) {
                                // Uses the checked value captured when the row was built, so the
                                // key is removed if it was checked and added if not.
                                selectedKeys = if (checked) {
                                    selectedKeys - tag.associationKey
                                } else {
                                    selectedKeys + tag.associationKey
                                }
                            }
                        }
                    },
                )
            },
            showShared = false,
            title = "Search lists",
            width = SpacingTokens.sectionSpacing - TangleDesignSystem.spacing.popoverInset,
            onCreate = onCreate,
            createLabel = "Create playlist",
            searchFieldTestTag = "search-everywhere-playlist-search",
            titleTestTag = "search-everywhere-playlist",
            createRowTestTag = "search-everywhere-create-playlist",
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset { popoverOffset }
                .onSizeChanged { overlaySize = it }
                // Hidden until the popover has been measured.
                .alpha(
                    if (overlaySize == IntSize.Zero) {
                        // Drawn transparent on the first pass because the offset was computed with
                        // a zero size and may place the popover wrongly.
                        MEMBERSHIP_POPOVER_TRANSPARENT_ALPHA
                    } else {
                        1f
                    },
                ),
            horizontalPadding = SpacingTokens.horizontalPadding,
            verticalPadding = SpacingTokens.verticalPadding,
            sectionSpacing = SpacingTokens.sectionSpacing,
            panelTestTag = "search-everywhere-playlist-picker",
        )
    }
}
