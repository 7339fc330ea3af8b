/*
 * Builds the paragraph that tells the user to confirm their account from the email, and shows it
 * with the body text style. The address is set apart with the secondary dark tone and semibold
 * weight.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun accountConfirmationMessage(
    email: String,
    modifier: Modifier = Modifier,
    color: Color = DesignColors.DarkTheme.DarkPrimary.tone1
) {
    TangleText(
        text = buildAnnotatedString {
            append("Open the email sent to ")
            withStyle(
                SpanStyle(
                    color = DesignColors.DarkTheme.DarkSecondary.tone1,
                    fontWeight = TangleDesignSystem.typography.uiSmSemiBold.fontWeight
                )
            ) {
                // A blank email, such as "" or "  ", is replaced by the generic phrase "your email
                // address". The sentence stays grammatical, and the phrase keeps the highlight
                // style.
                append(email.ifBlank { "your email address" })
            }
            append(" and follow the link to confirm your account. Then return to Tangle to continue.")
        },
        modifier = modifier,
        style = TangleDesignSystem.typography.bodyText,
        color = color
    )
}
