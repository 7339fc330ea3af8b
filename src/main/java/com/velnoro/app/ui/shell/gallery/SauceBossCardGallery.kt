/*
 * Builds a preview screen for SauceBossCard whose two remembered flags drive both the control row
 * and the card. Each button click negates its flag, and the change recomposes the button's label
 * and styling along with the card below. The motion flag is passed to ProvideSauceBossCardMotion,
 * which wraps the card. The scratched flag decides whether accessCode is null or a fixed sample
 * string.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCard

/**
 * Gallery for the Sauce Boss membership card. One switch turns the
 * card's motion on or off; the other toggles between a scratched card
 * without a code and a redeemed card with one.
 */
@Composable
fun SauceBossCardGallery() {
    // remember keeps the flag across recompositions, so a click survives redraws. It starts true,
    // so the gallery opens with motion on. The flag resets only if this composable leaves
    // composition.
    val motionEnabled = remember { mutableStateOf(true) }
    // Starting at true means the first render passes accessCode as null.
    val cardIsScratched = remember { mutableStateOf(true) }
    // The testTag gives UI tests one handle on the whole gallery.
    Column(
        modifier = Modifier.testTag("sauce-boss-card-gallery"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        // The row spans the full width, and the label has a fixed 88dp width, so both buttons
        // always start at the same horizontal offset.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            modifier = Modifier.fillMaxWidth(),
        ) {
            TangleText(
                text = "Card",
                style = TangleDesignSystem.typography.label(),
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
                modifier = Modifier.width(88.dp),
            )
            // Label, appearance and tone all follow motionEnabled. When it is true the button
            // shows "Motion on" as Filled with Brand tone. When it is false it shows "Motion off"
            // as Tonal with Neutral tone.
            TangleButton(
                text = if (motionEnabled.value) "Motion on" else "Motion off",
                appearance = if (motionEnabled.value) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
                tone = if (motionEnabled.value) TangleButtonTone.Brand else TangleButtonTone.Neutral,
                size = TangleButtonSize.ExtraSmall,
                onClick = { motionEnabled.value = !motionEnabled.value },
                leadingIcon = null,
                trailingIcon = null,
            )
            // Tone stays Neutral in both states, so only the label and appearance change. The
            // button is Tonal while the card is scratched and Filled once it is redeemed.
            TangleButton(
                text = if (cardIsScratched.value) "Scratched" else "Redeemed",
                appearance = if (cardIsScratched.value) TangleButtonAppearance.Tonal else TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Neutral,
                size = TangleButtonSize.ExtraSmall,
                onClick = { cardIsScratched.value = !cardIsScratched.value },
                leadingIcon = null,
                trailingIcon = null,
            )
        }
        TangleText(
            text = "Front is the skelly membership card. The loop tilts, flips to the slang back, then comes home. A specular rides the strip and a bit of the face. Scratch hides the code until sign-in; signed-in without a code prints SAUCE BOSS.",
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
        // SauceBossCard takes only accessCode. The motion flag reaches the card through this
        // wrapper, and toggling it recomposes the wrapper with the new value.
        ProvideSauceBossCardMotion(motionEnabled.value) {
            // Only a redeemed card carries a code.
            SauceBossCard(accessCode = if (cardIsScratched.value) null else "lost-in-the-sauce")
        }
    }
}
