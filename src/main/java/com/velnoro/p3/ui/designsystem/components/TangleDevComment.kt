/*
 * Renders a pill-shaped note for developer messages: a chat-dots icon followed by the message text
 * prefixed with "Dev: ". One full-radius shape is shared by the fill and the outline. Padding sits
 * inside both, so the content is inset from the border.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun TangleDevComment(
    message: String,
    modifier: Modifier = Modifier
) {
    val spacing = TangleDesignSystem.spacing
    // Reused for both background and border, so the outline follows the filled shape exactly.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.full)

    // Background and border are applied before padding, so both cover the padded area and the
    // spacing falls inside the outline.
    Row(
        modifier = modifier
            .background(
                color = DesignColors.ContrastTheme.ContrastSurface.tone1,
                shape = shape
            )
            .border(
                width = TangleDesignSystem.strokes.thin,
                color = DesignColors.Border.Neutral.outline,
                shape = shape
            )
            .padding(horizontal = spacing.space8, vertical = spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text.
        TangleIcon(
            icon = AppIcons.chatDots,
            contentDescription = null,
            modifier = Modifier.size(SizeTokens.IconSizes.size16),
            tint = DesignColors.Icon.Neutral.secondary
        )
        // The "Dev: " prefix is added here, so callers pass only the message itself.
        TangleText(
            text = "Dev: $message",
            style = TangleDesignSystem.typography.uiXsMedium,
            color = DesignColors.Text.Neutral.secondary
        )
    }
}
