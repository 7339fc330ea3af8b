/*
 * Turns raw pointer events on a library row into selection, double-tap and secondary-button
 * actions. A primary or touch press stores the keyboard modifiers as a pending selection. The
 * matching release applies that selection, or fires the double-tap callback if it follows the
 * previous click within the platform timeout. Touch movement past the slop drops the pending
 * selection. A secondary press reports its window position to a callback.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.platform.time.TimeUtils
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.table.TableColumn
import kotlin.math.roundToInt

/**
 * The provider lambdas are called only when an event needs them. The width, gap and flag values go
 * unchanged to canFitChipsGrid and canFitChipsRow.
 */
internal class PointerEventHandler(
    private val positionProvider: () -> Offset,
    private val dragCallbackProvider: () -> (IntOffset) -> Unit,
    private val isSelectedProvider: () -> Boolean,
    private val doubleTapProvider: () -> () -> Unit,
    private val selectionCallbackProvider: () -> (Boolean, Boolean) -> Unit,
    private val onPrimaryChange: (Boolean) -> Unit,
    private val selectable: Boolean,
    private val columns: List<TableColumn>,
    private val sourceKinds: List<SourceKind>,
    private val actions: Map<SourceKind, TangleTableSourceAction>,
    private val widthA: Float,
    private val widthB: Float,
    private val widthC: Float,
    private val widthD: Float,
    private val gap: Float,
    private val flagA: Boolean,
    private val flagB: Boolean,
) {
    suspend fun AwaitPointerEventScope.runInScope() {
        // Zero means there is no earlier click, so the next release cannot count as a double tap.
        var lastClick = 0L
        // Non-null from an accepted press until its release or cancellation. It holds the
        // shift-range and additive flags read at press time.
        var deferredSelection: (Pair<Boolean, Boolean>)? = null
        var pressOffset: Offset? = null
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            when {
                event.type == PointerEventType.Move && deferredSelection != null -> {
                    event.changes.firstOrNull()?.let { change ->
                        val start = pressOffset
                        if (change.type != PointerType.Mouse && start != null) {
                            val dragDistance = (change.position - start).getDistance()
                            // Only non-mouse pointers are checked, so a mouse may move freely
                            // before release. A touch that moves past the slop from its press
                            // point selects nothing on release.
                            if (dragDistance > viewConfiguration.touchSlop) {
                                deferredSelection = null
                            }
                        }
                    }
                }

                // This branch comes before the primary-press branch, so a press with the secondary
                // button down never starts a pending selection.
                event.type == PointerEventType.Press && event.buttons.isSecondaryPressed -> {
                    val change = event.changes.firstOrNull()
                    if (change != null && !change.isConsumed) {
                        change.consume()
                        val offset = positionProvider()
                        val dragCallback = dragCallbackProvider()
                        // Adds the offset from positionProvider to the local pointer position and
                        // rounds. For example, an offset of (100.4, 50.0) and a pointer at (10.3,
                        // 20.6) give IntOffset(111, 71).
                        val position = IntOffset(
                            (offset.x + change.position.x).roundToInt(),
                            (offset.y + change.position.y).roundToInt(),
                        )
                        dragCallback(position)
                    }
                }

                event.type == PointerEventType.Release && deferredSelection != null -> {
                    val prevClick = lastClick
                    val now = TimeUtils.currentEpochMillis()
                    // With a 300 ms timeout, a release at 1000 stores lastClick 1000, and a
                    // release at 1250 counts as a double tap.
                    val doubleTap = prevClick != 0L && now - prevClick < viewConfiguration.doubleTapTimeoutMillis
                    if (doubleTap) {
                        doubleTapProvider()()
                        // Resetting here makes a third quick release start a new click instead of
                        // forming another double tap.
                        lastClick = 0L
                    } else {
                        // An already selected row is not selected again, but its click still
                        // counts toward a double tap.
                        if (!isSelectedProvider()) {
                            val (shiftRange, additive) = deferredSelection
                            selectionCallbackProvider()(shiftRange, additive)
                        }
                        lastClick = now
                    }
                    // Cleared in both cases, so further releases do nothing until a new press is
                    // accepted.
                    deferredSelection = null
                }

                event.type == PointerEventType.Press && isPrimaryOrTouchPressed(event) -> {
                    onPrimaryChange(false)
                    val change = event.changes.firstOrNull()
                    // When either fit check returns true at the pointer x, no pending selection is
                    // stored, so the release causes neither a selection nor a double tap.
                    val isQueueColumn = selectable &&
                        change != null &&
                        (
                            canFitChipsGrid(
                                change.position.x,
                                columns,
                                sourceKinds,
                                actions,
                                widthA,
                                widthB,
                                widthC,
                                widthD,
                                gap,
                            ) ||
                                canFitChipsRow(change.position.x, columns, flagA, flagB, widthA, gap)
                            )
                    if (change != null && change.pressed && !change.isConsumed && !isQueueColumn) {
                        pressOffset = change.position
                        val modifiers = event.keyboardModifiers
                        val shiftRange = modifiers.isShiftPressed
                        val additive = modifiers.isMetaPressed || modifiers.isCtrlPressed
                        deferredSelection = shiftRange to additive
                    }
                }
            }
        }
    }
}
