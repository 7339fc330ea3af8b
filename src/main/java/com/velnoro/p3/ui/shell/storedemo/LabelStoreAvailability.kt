/*
 * Draws a full-width store row for a record label and builds a search URL for a label. The row
 * shows a storefront icon, the label name, a Buy button and an Open button, and it passes taps to
 * the caller's buyAction and openAction. buildBandcampSearchUrl picks the label name or a
 * fallback, trims it and percent-encodes it with the private urlEncode extension before putting it
 * in the query string.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.ui.shell.inspector.InspectorAvailabilityActionButton

@Composable
fun LabelStoreAvailabilityItem(
    labelName: String?,
    buyAction: () -> Unit,
    openAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5)
            .padding(horizontal = TangleDesignSystem.spacing.space16, vertical = TangleDesignSystem.spacing.space8)
            .testTag("label-store-availability"),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description.
        TangleIcon(
            imageVector = AppIcons.storefront(),
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = DesignColors.LightTheme.LightSecondary.instance.tone1,
        )
        // weight(1f) gives the text column the width the icon and buttons leave, so a long label
        // name wraps to two lines and then ellipsizes instead of pushing the buttons out of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                text = labelName ?: "Label shop",
                style = TangleDesignSystem.typography.uiSmMedium,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = "Buy via label",
                style = TangleDesignSystem.typography.uiSmRegular,
                color = DesignColors.DarkTheme.DarkSecondary.instance.tone4,
                maxLines = 1,
            )
        }
        TangleButton(
            text = "Buy",
            onClick = buyAction,
            modifier = Modifier.testTag("label-store-availability-buy"),
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Brand,
            leadingIcon = AppIcons.shoppingCart(),
            trailingIcon = null,
            showLeadingIcon = true,
        )
        InspectorAvailabilityActionButton("Open", AppIcons.arrowSquareOut(), openAction)
    }
}

/**
 * For example, a labelName of " Warp Records " is trimmed and gives
 * ...?q=Warp+Records&item_type=b, while a null labelName searches for the fallback with
 * item_type=a.
 */
internal fun buildBandcampSearchUrl(labelName: String?, fallback: String): String {
    val query = (labelName ?: fallback).trim()
    // Only nullness picks the type, so a blank labelName still gives "b" while its trimmed query
    // is empty.
    val itemType = if (labelName != null) "b" else "a"
    return "https://bandcamp.com/search?q=${query.urlEncode()}&item_type=$itemType"
}

// Percent-encodes the UTF-8 bytes for a query string; spaces become '+'.
private fun String.urlEncode(): String = buildString {
    for (byte in encodeToByteArray()) {
        val char = byte.toInt().toChar()
        // UTF-8 bytes of non-ASCII characters are negative, and the chars they convert to could
        // pass isLetterOrDigit, so byte >= 0 keeps those bytes percent-encoded.
        if ((char.isLetterOrDigit() && byte >= 0) || char == '-' || char == '_' || char == '.' || char == '~') {
            append(char)
        } else if (char == ' ') {
            append('+')
        } else {
            append('%')
            // and(0xff) maps the signed byte into 0..255, and padStart keeps two hex digits. So é
            // (UTF-8 0xC3 0xA9) becomes %C3%A9, and a newline (0x0A) becomes %0A.
            append(byte.toInt().and(0xff).toString(16).uppercase().padStart(2, '0'))
        }
    }
}
