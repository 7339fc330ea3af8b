/*
 * Renders a date field's digits through the fixed DD/MM/YYYY mask: typed positions show digits,
 * the rest show template letters, and typed characters and slashes after a full group get a
 * different colour from placeholders. Cursor mapping comes from DateOffsetMapping, sized by the
 * digit count.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** A date field's text as the mask reads it: its digits, at most eight (DDMMYYYY). */
internal fun normalizeDateDigits(value: String): String = value.filter { it.isDigit() }.take(8)

internal class DateMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits   = normalizeDateDigits(text.text)
        val template = "DD/MM/YYYY"
        val result = buildAnnotatedString {
            // Each template position maps to a digit index with slashes skipped, so template index
            // 6 (the first Y) reads digit 4.
            template.forEachIndexed { index, templateChar ->
                val charIndex = when (index) {
                    0, 1 -> index
                    3, 4 -> index - 1
                    6, 7, 8, 9 -> index - 2
                    else -> -1
                }
                // Positions past the typed digits get null, so with digits "1203" index 6 shows Y.
                val typedChar = if (charIndex in digits.indices) digits[charIndex] else null
                // Typed characters and slashes after a completed group share one colour;
                // untyped template placeholders use another
                val atSlashBoundaryWithDigits = (index == 2 && digits.length >= 2) || 
                                              (index == 5 && digits.length >= 4)
                
                withStyle(SpanStyle(color = when {
                    typedChar != null -> DesignColors.DarkTheme.DarkPrimary.tone1
                    // A slash lights only once the group before it is full: index 2 needs two
                    // digits, index 5 needs four.
                    templateChar == '/' && atSlashBoundaryWithDigits -> DesignColors.DarkTheme.DarkPrimary.tone1
                    else -> DesignColors.DarkTheme.DarkPrimary.tone8
                })) {
                    append(typedChar ?: templateChar)
                }
            }
        }
        // The displayed text is always ten characters.
        return TransformedText(result, DateOffsetMapping(digits.length))
    }
}
