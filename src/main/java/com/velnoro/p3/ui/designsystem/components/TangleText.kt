/*
 * Wraps the Material Text composable so callers get body typography in the primary tone by
 * default, for either a plain or an annotated string. Both overloads pass their remaining
 * arguments straight to Text and differ only in which alternative style names they accept.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Text with the design-system body style and primary tone as defaults; unlimited lines and
 * clipping unless overridden. Some callers name the style textStyle or role; they win over style.
 */
@Composable
fun TangleText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.body,
    color: Color = DesignColors.darkPrimaryTone1,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    textStyle: TextStyle? = null,
    role: TextStyle? = null,
) {
    // The elvis chain takes the first non-null value: with textStyle = A and role = B both set, A
    // is used and B is ignored, and style applies only when both are null.
    Text(
        text = text,
        modifier = modifier,
        style = textStyle ?: role ?: style,
        color = color,
        maxLines = maxLines,
        softWrap = softWrap,
        overflow = overflow,
        onTextLayout = onTextLayout
    )
}

/**
 * The annotated-string overload accepts textStyle but not role, and it has no onTextLayout
 * parameter, so Text keeps its own default callback.
 */
@Composable
fun TangleText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.body,
    color: Color = DesignColors.darkPrimaryTone1,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    textStyle: TextStyle? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = textStyle ?: style,
        color = color,
        maxLines = maxLines,
        softWrap = softWrap,
        overflow = overflow
    )
}
