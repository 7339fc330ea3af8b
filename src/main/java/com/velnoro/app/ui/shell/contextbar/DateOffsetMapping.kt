package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.text.input.OffsetMapping

// The mask "DD/MM/YYYY" is 10 characters wide.
// Two slashes sit at transformed offsets 2 and 5.
// Original (raw digit) offsets are contiguous — no slashes.
//
// Original → Transformed:  offsets 0-1 map directly; 2-3 add 1; 4-8 add 2; beyond that maps to 10
// Transformed → Original:  offsets 0-2 map directly; 3-5 subtract 1; 6-10 subtract 2
// Rule: a slash advances the cursor forward but doesn't count as a
// raw digit backward. The clamp guards against edge positions.
class DateOffsetMapping(private val maxLength: Int) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        // Clamping keeps the cursor within the typed digits, even if the caller passes a larger
        // offset.
        val clamped = offset.coerceIn(0, maxLength)
        return when {
            clamped <= 1 -> clamped
            // Offset 2 maps to 3, placing the cursor after the first slash rather than on it.
            clamped <= 3 -> clamped + 1
            clamped <= 8 -> clamped + 2
            else         -> 10    // end of transformed string
        }
    }
    /**
     * A slash position maps to the digit count before it, so transformed 5 gives 4.
     */
    override fun transformedToOriginal(offset: Int): Int = when {
        offset <= 2  -> offset
        offset <= 5  -> offset - 1
        offset <= 10 -> offset - 2
        else         -> maxLength
    }.coerceIn(0, if (maxLength == 0) 0 else maxLength)
}
