/*
 * Renders a settings section as a full-width heading above a column that holds the caller's rows,
 * styled by the shell chrome read from ShellChromeLocals.chromeLocal. Under Compact chrome the
 * rows sit on a rounded card filled with CardColors.tone3. Any other chrome only clips the rows to
 * their bounds. settingsCardBackground applies the same Compact test to pick a color: tone3 in
 * Compact and tone5 otherwise.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.colors.content.text.TextColors
import com.velnoro.p3.ui.designsystem.tokens.colors.surface.card.CardColors

@Composable
fun SettingsNavigationGroup(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Both this group and settingsCardBackground compare this value only against Compact, so every
    // other chrome value takes the plain branch.
    val chrome = ShellChromeLocals.chromeLocal.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading semantics let accessibility services move from one group to the next.
        TangleText(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.space8)
                .semantics { heading() },
            style = TangleDesignSystem.typography.sectionTitle,
            color = TextColors.tone8,
        )

        // Compact chrome draws the group as a rounded card
        val cardModifier = if (chrome == ShellChrome.Compact) {
            Modifier
                .clip(RoundedCornerShape(TangleDesignSystem.radii.card))
                .background(CardColors.tone3)
        } else {
            Modifier.clipToBounds()
        }

        // The rows are stacked with space0 gaps, so neighbouring items touch inside the card,
        // while the outer column keeps space8 between the heading and the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(cardModifier),
            verticalArrangement = Arrangement.spacedBy(spacing.space0),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

@Composable
fun settingsCardBackground(): Color =
    if (ShellChromeLocals.chromeLocal.current == ShellChrome.Compact) {
        CardColors.tone3
    } else {
        CardColors.tone5
    }
