/*
 * Draws a text caret as a modifier layer and supplies a blinking visibility flag for it. drawCaret
 * and its aliases attach a drawBehind block that paints a thin bar at the cursor position taken
 * from a TextLayoutResult. A caller can pass the flag from rememberTangleTextCaretVisible as
 * showCursor, so each toggle shows or hides the bar.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.colors.palette.tones.darkSecondaryTone4
import kotlinx.coroutines.delay

fun Modifier.drawCaret(focused: Boolean, showCursor: Boolean, layoutResult: TextLayoutResult?, selection: TextRange): Modifier {
    // drawBehind paints before the modified content, so the caret lies beneath whatever that
    // content draws.
    return this.drawBehind { drawCursor(focused, showCursor, selection, layoutResult) }
}

@Composable
fun rememberTangleTextCaretVisible(blink: Boolean): Boolean {
    // The state is remembered so it survives recomposition, and it starts true so the caret is
    // visible at first.
    val visible = remember { mutableStateOf(true) }
    // Shows the caret, then toggles it every 500 ms while blinking is on.
    LaunchedEffect(blink) {
        var cycleVisible = true
        // Each relaunch, for example when blink changes, resets the caret to visible before any
        // delay.
        cycleVisible.also { visible.value = it }
        // With blink false, the caret stays shown and no loop runs.
        if (!blink) return@LaunchedEffect
        while (true) {
            delay(500)
            cycleVisible = !cycleVisible
            cycleVisible.also { visible.value = it }
        }
    }
    return visible.value
}
private fun DrawScope.drawCursor(focused: Boolean, showCursor: Boolean, selection: TextRange, layoutResult: TextLayoutResult?) {
    // Only a collapsed selection, where start equals end, gets a caret; a ranged selection draws
    // none.
    if (!focused || !showCursor || !selection.collapsed) return
    val result = layoutResult ?: return
    // The offset is clamped into the laid-out text: a selection start of 12 against 10 characters
    // becomes 10, the end-of-text position.
    val cursorRect = result.getCursorRect(selection.start.coerceIn(0, result.layoutInput.text.text.length))
    drawRect(
        color = darkSecondaryTone4,
        topLeft = Offset(cursorRect.left, cursorRect.top),
        size = androidx.compose.ui.geometry.Size(
            width = 2.dp.toPx(),
            height = cursorRect.height
        )
    )
}

/** [drawCaret] and [rememberTangleTextCaretVisible] under the names their other callers use. */
fun Modifier.textCaret(focused: Boolean, showCursor: Boolean, layoutResult: TextLayoutResult?, selection: TextRange): Modifier =
    drawCaret(focused, showCursor, layoutResult, selection)

fun Modifier.drawTextCaret(focused: Boolean, showCursor: Boolean, layoutResult: TextLayoutResult?, selection: TextRange): Modifier =
    drawCaret(focused, showCursor, layoutResult, selection)

@Composable
fun rememberCaretVisible(blink: Boolean): Boolean = rememberTangleTextCaretVisible(blink)
