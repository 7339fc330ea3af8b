/*
 * Draws the trailing marker of a settings row, chosen by SettingsItemTrailingType. Connected and
 * disconnected sources get a small round dot, and external items get an outward-arrow icon. Both
 * dot cases share one private indicator that differs only in color. The caller's modifier goes to
 * whichever element is drawn.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
internal fun SettingsItemTrailing(
    type: SettingsItemTrailingType,
    modifier: Modifier = Modifier,
) {
    when (type) {
        // The two source states differ only in dot color: light-theme tertiary tone1 when
        // connected, dark-theme tertiary tone3 when disconnected.
        SettingsItemTrailingType.ConnectedSource ->
            SettingsStatusIndicator(
                color =
                    DesignColors.LightTheme.LightTertiary.instance.tone1,
                modifier = modifier,
            )

        SettingsItemTrailingType.DisconnectedSource ->
            SettingsStatusIndicator(
                color =
                    DesignColors.DarkTheme.DarkTertiary.tone3,
                modifier = modifier,
            )

        // The icon has a null contentDescription, so it carries no spoken label. It is tinted
        // light-theme primary tone1 at the Icon20 size.
        SettingsItemTrailingType.External ->
            TangleIcon(
                imageVector = AppIcons.arrowSquareOut,
                contentDescription = null,
                modifier = modifier,
                size = TangleIconSize.Icon20,
                tint =
                    DesignColors.LightTheme.LightPrimary.instance.tone1,
            )
    }
}

@Composable
private fun SettingsStatusIndicator(
    color: Color,
    modifier: Modifier,
) {
    // The background comes after size, so the circle fills the size6 square and shows as a round
    // dot.
    Box(
        modifier =
            modifier
                .size(SizeTokens.ChipSizes.size6)
                .background(
                    color = color,
                    shape = CircleShape,
                ),
    )
}
