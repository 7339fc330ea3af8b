/*
 * Renders a settings card that shows a path link, a detail line and up to two optional buttons for
 * opening the folder and changing the location. The card reads the shell chrome from
 * LocalShellChrome and picks one of two layouts. The compact layout stacks the details above the
 * actions and leaves out the path link. The wide layout puts the details in a weighted column with
 * the actions to their right. Details and actions are each built once as composable lambdas and
 * then placed in whichever layout is chosen, and every detail block goes through the private
 * metadata group helper.
 */
package com.velnoro.p3.ui.shell.settings.pages.database

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.player.ui.components.PathLinkButton
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.settings.settingsCardBackground

@Composable
fun SettingsDatabaseInfoCard(
    pathTitle: String,
    pathLabel: String,
    onPathClick: () -> Unit,
    detailTitle: String,
    detailText: String,
    onOpenFolder: (() -> Unit)?,
    onChangeLocation: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val dimens = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val labels = TangleDesignSystem.typography
    // Only ShellChrome.Compact counts as compact; any other value takes the wide layout.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // Kept as a lambda so both layout branches can place the same content without duplicating it.
    val details: @Composable () -> Unit = {
        // The path group is only shown in the wide layout.
        if (!isCompact) {
            SettingsDatabaseMetadataGroup(title = pathTitle) {
                PathLinkButton(text = pathLabel, onClick = onPathClick)
            }
        }
        SettingsDatabaseMetadataGroup(title = detailTitle) {
            TangleText(
                text = detailText,
                style = labels.uiSmRegular,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
        }
    }
    // Computed up front so that when both callbacks are null no empty Row is emitted, which would
    // otherwise still take a spacedBy gap in the compact column.
    val hasActions = onOpenFolder != null || onChangeLocation != null
    val actions = @Composable {
        // Each button is emitted only when its callback is given, so with one null callback the
        // row holds just the other button.
        onOpenFolder?.let {
            TangleButton(
                label = "Open folder",
                onClick = it,
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
            )
        }
        onChangeLocation?.let {
            TangleButton(
                label = "Change location",
                onClick = it,
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
            )
        }
    }
    // The caller's modifier comes first, and the card's full width, minimum height, background and
    // padding are chained after it. Compact uses a 0.dp minimum so the card shrinks to its
    // content, while wide keeps at least 128.dp. Background comes before padding, so the rounded
    // fill also covers the padded area.
    val cardModifier = modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = if (isCompact) 0.dp else 128.dp)
        .background(settingsCardBackground(), RoundedCornerShape(radii.spacingMd))
        .padding(horizontal = dimens.space24, vertical = dimens.space16)
    if (isCompact) {
        // Compact: details and actions are stacked in one column.
        Column(
            modifier = cardModifier,
            verticalArrangement = Arrangement.spacedBy(dimens.space16),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(dimens.space16),
            ) {
                details()
            }
            if (hasActions) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimens.space8),
                ) {
                    actions()
                }
            }
        }
    } else {
        // Wide: details take the remaining width, actions sit beside them.
        Row(
            modifier = cardModifier,
            horizontalArrangement = Arrangement.spacedBy(dimens.space24),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the details column whatever width the action row leaves, so long
            // text wraps instead of pushing the buttons out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(dimens.space16),
            ) {
                details()
            }
            if (hasActions) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimens.space8),
                    verticalAlignment = Alignment.Top,
                ) {
                    actions()
                }
            }
        }
    }
}

/**
 * Places a small title in the secondary tone above arbitrary content, with a space4 gap between
 * them. The group fills the available width and aligns to the start.
 */
@Composable
private fun SettingsDatabaseMetadataGroup(title: String, content: @Composable () -> Unit) {
    val dimens = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimens.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = title,
            style = typography.uiXsMedium,
            color = DesignColors.DarkTheme.DarkSecondary.instance.tone4,
        )
        content()
    }
}
