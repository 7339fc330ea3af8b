/*
 * Shows the confirmation screen for a new supporter and also provides a reusable title and
 * subtitle heading. SupporterSuccessContent reads the shell chrome from a composition local and
 * the available width from BoxWithConstraints. From these it picks an image size and either a
 * stacked or a side-by-side layout. Both layouts show the same image followed by the private
 * SupporterSuccessMessage block.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.supporter_confirmation_skull

/**
 * Marks the title with heading semantics so screen readers can jump to it, and shows the subtitle
 * in the secondary tone below it.
 */
@Composable
fun CheckoutHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.title(),
            modifier = Modifier.semantics { heading() },
        )
        TangleText(
            text = subtitle,
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.DarkTheme.DarkSecondary.tone4,
        )
    }
}

@Composable
fun SupporterSuccessContent(modifier: Modifier = Modifier) {
    val chrome = ShellChromeLocals.current
    // Only the Compact chrome value forces the compact sizes; every other chrome value falls
    // through to the width checks.
    val isCompact = chrome == ShellChrome.Compact
    val spacing = TangleDesignSystem.spacing

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // On compact chrome the size is a fixed 240dp at any width. Otherwise the image matches
        // the width up to 415dp, so a 360dp width gives a 360dp square and a 900dp width gives
        // 415dp.
        val imageSize = when {
            isCompact -> 240.dp
            maxWidth < 415.dp -> maxWidth
            else -> 415.dp
        }

        // Stack vertically on compact chrome or narrow widths, otherwise place image and message side by side.
        when {
            // Compact chrome always stacks, even when it is wide. A non-compact 700dp width also
            // stacks, with a 415dp image centred above the text.
            isCompact || maxWidth < 880.dp -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.space32),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The null description marks the image as decorative, so only the message text
                    // is read out.
                    Image(
                        painter = painterResource(Res.drawable.supporter_confirmation_skull),
                        contentDescription = null,
                        modifier = Modifier
                            .size(imageSize)
                            .align(Alignment.CenterHorizontally),
                    )
                    SupporterSuccessMessage(Modifier.fillMaxWidth())
                }
            }

            else -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.space40),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Image(
                        painter = painterResource(Res.drawable.supporter_confirmation_skull),
                        contentDescription = null,
                        modifier = Modifier.size(imageSize),
                    )
                    // The weight takes the row space left after the image and the 40dp gap, and
                    // widthIn caps it. At 1000dp that leaves 545dp, which is capped to 480dp.
                    SupporterSuccessMessage(
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(max = 480.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun SupporterSuccessMessage(modifier: Modifier = Modifier) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        modifier = modifier,
    ) {
        TangleText(
            text = "You\u2019re a Tangle supporter",
            style = TangleDesignSystem.typography.headline(),
            modifier = Modifier.semantics { heading() },
        )
        TangleText(
            text = "Thank you for making Tangle possible. Enjoy your perks!",
            style = TangleDesignSystem.typography.bodyLarge,
            color = DesignColors.DarkTheme.DarkSecondary.tone4,
        )
    }
}
