package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.player.ui.components.RemoteOrFileImage
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.isAddToListFilter
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.dialogs.createListRequest
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.formatSearchMatch
import com.velnoro.p3.platform.search.SearchResult
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/*
 * Part of the search overlay's helpers: geometry for popover placement, the artwork
 * cell, and the membership picker shown for a pending search result.
 */

/**
 * Places a popover of [popoverSize] next to [anchorRect] inside [bounds]: below or above the
 * anchor when it fits, otherwise centred on it and kept 16px away from the edges.
 */
fun computePopoverOffset(
    anchorRect: IntRect,
    bounds: IntSize,
    popoverSize: IntSize,
): IntOffset {
    // A zero size means the popover or container has no measured size, so the popover goes at the
    // origin instead of being placed against meaningless numbers.
    if (bounds == IntSize.Zero || popoverSize == IntSize.Zero) {
        return IntOffset.Zero
    }

    val safeBounds = 16
    // The floor of 16 keeps maxX at or above safeBounds, so coerceIn always has a valid range.
    // With a width of 300 and a popover of 290, 300 - 290 - 16 = -6, which becomes 16, and the
    // popover is pinned at x = 16.
    val maxX = (bounds.width - popoverSize.width - safeBounds).coerceAtLeast(safeBounds)
    val maxY = (bounds.height - popoverSize.height - safeBounds).coerceAtLeast(safeBounds)

    // The 8 leaves a gap between the anchor and the popover on either side.
    val belowY = anchorRect.bottom + 8
    val aboveY = anchorRect.top - popoverSize.height - 8
    val alignedLeft = anchorRect.left
    val alignedRight = anchorRect.right - popoverSize.width

    val x = when {
        // Aligning to the anchor's left edge wins when the right edge stays 16 short of the
        // bounds. Otherwise the popover aligns to the anchor's right edge, if that keeps its left
        // edge at least 16 in.
        alignedLeft + popoverSize.width <= bounds.width - safeBounds -> alignedLeft
        alignedRight >= safeBounds -> alignedRight
        else -> (anchorRect.left + anchorRect.width / 2 - popoverSize.width / 2)
            .coerceIn(safeBounds, maxX)
    }

    val y = when {
        // Below the anchor is tried first, then above, then centred and clamped. For an anchor
        // spanning 100 to 140, a popover height of 200 and a bounds height of 320: 348 exceeds 304
        // and -108 is under 16, so the centre 120 - 100 = 20 is kept within 16 to 104.
        belowY + popoverSize.height <= bounds.height - safeBounds -> belowY
        aboveY >= safeBounds -> aboveY
        else -> (anchorRect.top + anchorRect.height / 2 - popoverSize.height / 2)
            .coerceIn(safeBounds, maxY)
    }

    return IntOffset(x, y)
}

/**
 * Artwork cell for search rows: the remote artwork URL when there is one, otherwise a
 * placeholder icon on a tinted box.
 */
@Composable
private fun SearchEverywhereArtwork(
    artworkRemoteUrl: String?,
    modifier: Modifier = Modifier.size(48.dp),
) {
    val radii = TangleDesignSystem.radii
    val shape = RoundedCornerShape(radii.artwork)
    val fitModifier = modifier.clip(shape)

    if (artworkRemoteUrl != null) {
        // Keying on the URL starts a new image composition when the URL changes, so state from the
        // earlier image is not reused.
        key(artworkRemoteUrl) {
            RemoteOrFileImage(
                item = com.velnoro.p3.domain.core.ImageItem.RemoteUrlItem(
                    artworkRemoteUrl
                ),
                modifier = fitModifier,
                contentScale = ContentScale.Crop,
                96,
            )
        }
    } else {
        Box(
            modifier = fitModifier.background(DesignColors.ContrastTheme.ContrastPrimary.tone5),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                imageVector = AppIcons.listMagnifyingGlassPlaceholder(),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = DesignColors.LightTheme.LightPrimary.tone5,
            )
        }
    }
}

/** Membership picker for the pending search result, anchored where it was opened. */
@Composable
private fun SearchEverywherePanel(
    pendingResultState: MutableState<SearchResult?>,
    listFilters: List<MembershipPopoverFilter>,
    onPreviewResult: suspend (SearchResult) -> Unit,
    onHoverResult: suspend (SearchResult, MembershipPopoverFilter) -> Unit,
    onToggleList: suspend (SearchResult, MembershipPopoverFilter) -> Unit,
    onAddToList: (() -> Unit)?,
    onCompareClick: (() -> Unit)?,
    mergeSourceSelection: MergeSourceSelection?,
    anchorRectState: MutableState<IntRect?>,
    selectedResultState: MutableState<SearchResult?>,
    dialogPresentation: MutableState<CreateListRequest?>,
) {
    val pendingResult = pendingResultState.value

    // The picker shows only while a result is pending. Clearing pendingResultState removes it on
    // the next recomposition.
    if (pendingResult != null) {
        val anchorRect = anchorRectState.value
        // Choosing a filter records the result as selected and closes the picker before acting. A
        // non-null callback for the filter kind takes precedence over the create-list dialog. With
        // neither a callback nor mergeSourceSelection, the picker only closes.
        val handleResult: (MembershipPopoverFilter, String) -> Unit = { filter, query ->
            selectedResultState.value = pendingResult
            pendingResultState.value = null
            anchorRectState.value = null

            val addAction = if (isAddToListFilter(filter)) onAddToList else onCompareClick
            if (addAction != null) {
                addAction()
            } else if (mergeSourceSelection != null) {
                dialogPresentation.value = createListRequest(
                    filter,
                    query,
                    mergeSourceSelection.sources,
                    null,
                )
            }
        }

        MembershipPicker(
            listFilters,
            anchorRect,
            { onPreviewResult(pendingResult) },
            {
                // Dismissing clears both the result and the anchor, so no stale position is reused
                // when the picker next opens.
                pendingResultState.value = null
                anchorRectState.value = null
            },
            { filter: MembershipPopoverFilter, isMember: Boolean ->
                if (isMember) onHoverResult(pendingResult, filter) else onToggleList(pendingResult, filter)
            },
            handleResult,
        )
    }
}

private fun matchToText(match: SearchMatch): String = formatSearchMatch(match)
