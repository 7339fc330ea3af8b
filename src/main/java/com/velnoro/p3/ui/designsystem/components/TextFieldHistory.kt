/*
 * Keeps a text field's current value in Compose state, with a log of up to 64 recently recorded
 * texts. recordValue stores each edit and logs changed text. textFieldValueFor uses the log to
 * decide whether incoming text replaces what is shown. undoTo trims the log up to a restored text.
 * Saving keeps only the current value.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Stable
class TextFieldHistory(initial: TextFieldValue) {
    private val state = mutableStateOf(initial)
    private var lastText = initial.text
    private val undoStack = ArrayDeque<String>()

    fun textFieldValueFor(text: String): TextFieldValue {
        val current = state.value
        // Incoming text is adopted only when it is new: not the last undo target, not already
        // shown and not a logged edit. For example, shown "abc" with the caret at 3 and incoming
        // "xy" gives "xy" with the caret at 2. State is left unchanged here.
        return if (text != lastText && text != current.text && !undoStack.contains(text)) {
            current.copyWithText(text)
        } else {
            current
        }
    }

    fun recordValue(value: TextFieldValue): String? {
        val previous = state.value
        state.value = value
        // A selection-only change updates state, is not logged and returns null.
        if (value.text == previous.text) return null

        undoStack.addLast(value.text)
        // Keep at most 64 recorded texts.
        if (undoStack.size > 64) {
            undoStack.removeFirst()
        }
        return value.text
    }

    fun clearText(): String? = recordValue(TextFieldValue(""))

    fun undoTo(text: String) {
        if (text == lastText) return
        lastText = text
        val restoreIndex = undoStack.indexOf(text)
        if (restoreIndex >= 0) {
            // Drops the matched entry and everything older: with [a, ab, abc], undoTo("ab")
            // removes two entries and leaves [abc].
            repeat(restoreIndex + 1) { undoStack.removeFirst() }
        } else {
            undoStack.clear()
            if (state.value.text != text) {
                state.value = state.value.copyWithText(text)
            }
        }
    }

    private fun TextFieldValue.copyWithText(text: String): TextFieldValue {
        // From empty text the caret moves to the end of the new text. Otherwise the old selection
        // is clamped to the new length.
        val selection = if (this@copyWithText.text.isEmpty()) {
            TextRange(text.length)
        } else {
            val start = this.selection.start.coerceIn(0, text.length)
            val end = this.selection.end.coerceIn(0, text.length)
            TextRange(start, end)
        }
        return copy(
            text = text,
            selection = selection
        ,
            composition = null
        )
    }

    companion object {
        /**
         * Restoring builds a fresh history, so the log starts empty and lastText equals the
         * restored text.
         */
        val Saver: Saver<TextFieldHistory, Any> =
            Saver(
                save = { history -> with(TextFieldValue.Saver) { save(history.state.value) } }
            ,
                restore = { saved ->
                    val restored = TextFieldValue.Saver.restore(saved)
                    restored?.let(::TextFieldHistory)
                }
            )
    }
}
