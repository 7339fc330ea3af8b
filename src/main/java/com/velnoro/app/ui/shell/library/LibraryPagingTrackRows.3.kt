package com.velnoro.app.ui.shell.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.paging.compose.LazyPagingItems
import com.velnoro.player.ui.components.PagingKeys
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedListLocals

// Row modifiers, capture-key tracking, paging key helpers and the loading and error rows
// used by the lazy track column.
private val LocalArrivalAlpha = compositionLocalOf<State<Float?>> { mutableStateOf(null) }

/**
 * Tints the row while its id is in the recently changed set, fading out once it leaves.
 */
@Composable
private fun Modifier.recentChangeTint(id: Long?): Modifier {
    val highlighted = id != null &&
        id in SharedListLocals.sharedListIdsLocal.current.value
    val alpha by animateFloatAsState(
        targetValue = if (highlighted) 0.14f else 0f,
        animationSpec = tween(durationMillis = if (highlighted) 150 else 900),
        label = "recentChangeTint",
    )
    // At zero alpha the modifier is returned unchanged, so rows outside the set get no draw
    // wrapper once the fade-out ends.
    if (alpha == 0f) return this
    val tint = DesignColors.ContrastTheme.ContrastSecondary.color
    return drawWithContent {
        drawContent()
        // The tint is drawn after the content, so it lies over the row rather than behind it.
        drawRect(color = tint, alpha = alpha)
    }
}

/** Keys that appeared after the first composition; the initial keys are not counted as arrivals. */
@Composable
private fun rememberArrivedCaptureKeys(currentKeys: List<String>): Set<String> {
    val seen = remember { mutableSetOf<String>() }
    val arrived = remember { mutableSetOf<String>() }
    // An empty seen set marks the first composition: the initial keys are recorded as seen and
    // nothing counts as arrived. If the first list is empty, the next non-empty list is treated
    // the same way.
    if (seen.isEmpty()) {
        seen.addAll(currentKeys)
        return arrived
    }
    for (key in currentKeys) {
        // add returns false for a key already seen, so only new keys go into arrived; arrived
        // never shrinks.
        if (seen.add(key)) arrived.add(key)
    }
    return arrived
}

@Composable
private fun Modifier.captureArrivalFade(isArrived: Boolean): Modifier {
    // Remembered, so the start value is fixed by isArrived at first composition; later changes to
    // isArrived do not restart the fade.
    val alpha = remember { Animatable(if (isArrived) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (alpha.value < 1f) {
            alpha.animateTo(1f, tween(durationMillis = 220))
        }
    }
    // Once fully opaque the graphics layer is dropped, so settled rows carry no extra layer.
    return if (alpha.value < 1f) {
        graphicsLayer { this.alpha = alpha.value }
    } else {
        this
    }
}

/** Row keys for the loaded snapshot; placeholders get slot keys and repeated keys a per-slot suffix. */
private fun LazyPagingItems<LibraryItem>.toPagingSnapshot(): PagingKeys {
    val snapshotList = itemSnapshotList
    val placeholdersBefore = snapshotList.placeholdersBefore
    val items = snapshotList.items
    val rowKeys = ArrayList<String>(items.size)
    val keyOccurrences = HashMap<String, Int>(items.size)
    var itemIndex = 0
    val size = items.size
    while (itemIndex < size) {
        val item = items[itemIndex]
        val slotIndex = placeholdersBefore + itemIndex
        val rowKey = item?.rowKey
        if (rowKey == null) {
            // Unloaded rows are keyed by absolute slot, placeholdersBefore plus index: with 20
            // placeholders before, item 3 becomes "placeholder_23".
            rowKeys += "placeholder_$slotIndex"
        } else {
            val occurrence = keyOccurrences.getOrPut(rowKey) { 0 }
            keyOccurrences[rowKey] = occurrence + 1
            // The first row with a key keeps it bare; later repeats get "#dup" plus their slot
            // index, so two rows never share a key even when the source repeats one.
            rowKeys += if (occurrence == 0) rowKey else "$rowKey#dup$slotIndex"
        }
        itemIndex++
    }
    return PagingKeys(
        placeholdersBefore = placeholdersBefore,
        rowKeys = rowKeys,
    )
}

private fun LazyPagingItems<LibraryItem>.firstLoadedIndex(): Int =
    itemSnapshotList.placeholdersBefore

private fun LazyPagingItems<LibraryItem>.lastLoadedIndex(): Int {
    val snapshotList = itemSnapshotList
    // With no loaded items lastIndex is -1, so this gives one less than firstLoadedIndex; check
    // hasLoadedItems first.
    return snapshotList.placeholdersBefore + snapshotList.items.lastIndex
}

private fun LazyPagingItems<LibraryItem>.hasLoadedItems(): Boolean =
    itemSnapshotList.items.isNotEmpty()

@Composable
private fun trackColumnContent(
    tablePopulation: LibraryTablePopulation,
    items: List<LibraryItem>,
    isLoading: Boolean,
    scope: LazyItemScope,
) {
    val fillMaxHeight = with(scope) { Modifier.fillParentMaxHeight() }
    when {
        // The restore skeleton needs both flags; otherwise loading or initial rows are shown.
        tablePopulation.holdTable && tablePopulation.showSkeleton -> {
            LibraryRestoreHoldRows(
                items = items,
                restoringLabel = tablePopulation.restoringLabel,
                animationAlpha = LocalArrivalAlpha.current.value,
                modifier = fillMaxHeight,
            )
        }

        isLoading -> {
            CompactLibraryLoadingRows(
                modifier = fillMaxHeight,
            )
        }

        else -> {
            LibraryInitialLoadingRows(
                items = items,
                modifier = fillMaxHeight,
            )
        }
    }
}

@Composable
private fun paginatedRowContainer(
    isWidthLocked: Boolean,
    horizontalScrollState: ScrollState,
    items: LazyPagingItems<LibraryItem>,
    scope: LazyItemScope,
) {
    val scrollModifier = Modifier
        .fillMaxWidth()
        .then(if (isWidthLocked) Modifier else Modifier.horizontalScroll(horizontalScrollState))
    Box(scrollModifier) {
        LibraryTableErrorRow(
            onRetry = items::retry,
        )
    }
}
