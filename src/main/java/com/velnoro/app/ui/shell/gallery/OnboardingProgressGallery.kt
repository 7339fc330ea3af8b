/*
 * Shows an onboarding progress indicator whose steps follow a set of checkbox choices. One
 * remembered set of selected platform names drives both the bullet row and the checkboxes.
 * Toggling a checkbox replaces that set, which recomposes the column so the bullets gain or lose a
 * step.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.shell.onboarding.OnboardingBulletAppearance
import com.velnoro.app.ui.shell.onboarding.OnboardingBullets
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType

@Composable
fun OnboardingProgressGallery(animate: Boolean) {
    // The order of this list sets the order of the middle bullets, whatever order the boxes are
    // checked in.
    val optionalPlatforms = listOf("iTunes", "Rekordbox", "SoundCloud")
    // Two of the three platforms start checked, so the first render shows four bullets; remember
    // keeps the set across recompositions.
    var selected by remember { mutableStateOf(setOf("iTunes", "SoundCloud")) }
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed first and last steps around the platforms currently checked
        val activeStateIds = listOf("welcome") + optionalPlatforms.filter { it in selected } + "journey"
        // The fixed height keeps the indicator row the same size as steps are added or removed.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.spacing.indicatorHeight)
                .testTag("progress-gallery-indicator"),
            contentAlignment = Alignment.Center,
        ) {
            // Only the first bullet is Active; with the starting selection the labels are welcome,
            // iTunes, SoundCloud and journey, giving one Active and three Inactive bullets.
            OnboardingBullets(
                appearances = activeStateIds.mapIndexed { index, _ -> if (index == 0) OnboardingBulletAppearance.Active else OnboardingBulletAppearance.Inactive },
                labels = activeStateIds,
            )
        }
        optionalPlatforms.forEach { platform ->
            val checked = platform in selected
            TangleInputOption(
                type = TangleInputOptionType.Checkbox,
                label = platform,
                checked = checked,
                onChange = { nextChecked ->
                    selected = if (nextChecked) {
                        selected + platform
                    } else {
                        selected - platform
                    }
                },
            )
        }
    }
}
