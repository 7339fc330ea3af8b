package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders the field's DISPLAY as DDMMYYYY with slashes
 * inserted after the second and fourth digit ("31122023" → "31/12/2023",
 * "311" → "31/1"). The underlying text stays digits-only; the
 * `OffsetMapping` accounts for the inserted slashes.
 */
internal object DateSlashTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val sb = StringBuilder()
        raw.forEachIndexed { i, c ->
            sb.append(c)
            // Slashes go after the 2nd and 4th digit only; the i < 7 check is always true at these
            // indices.
            if (i == 1 || i == 3) if (i < 7)  sb.append('/')
        }
        val formatted = sb.toString()

        val offsetMapping = object : OffsetMapping {
            // original (digit) -> transformed (formatted)
            override fun originalToTransformed(offset: Int): Int {
                val d = offset.coerceIn(0, raw.length)
                var tf = d
                // Each slash that has actually been rendered before the cursor moves it one step
                // right: digit offset 4 of "31122023" maps to 6.
                if (d >= 2 && raw.length >= 2) tf++
                if (d >= 4 && raw.length >= 4) tf++
                return tf.coerceAtMost(formatted.length)
            }
            // transformed (formatted) -> original (digit)
            override fun transformedToOriginal(offset: Int): Int {
                var d = offset
                // Skips back over each slash before the cursor: formatted offset 6 ("31/12/") maps
                // to digit offset 4.
                if (offset > 2 && raw.length >= 2) d--
                if (offset > 5 && raw.length >= 4) d--
                return d.coerceIn(0, raw.length)
            }
        }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
