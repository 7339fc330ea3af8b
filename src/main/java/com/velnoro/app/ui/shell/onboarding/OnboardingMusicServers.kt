/*
 * Shows the centred heading and the explanatory paragraph that open the music-server step of
 * onboarding. Both are stacked in a full-width column using the design-system spacing and type
 * styles.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Holds no state, and the caller's modifier is applied to the outer column, which always fills the
 * width.
 */
@Composable
fun OnboardingMusicServerIntro(modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // spacedBy puts space12 between the title and the body only, not above or below them.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.space12), horizontalAlignment = Alignment.CenterHorizontally) {
        // Marking the title as a heading lets accessibility services jump to it as a section
        // heading.
        TangleText(text = "Connect your music server", style = typography.uiXxlBold.copy(textAlign = TextAlign.Center), modifier = Modifier.semantics { heading() })
        TangleText(
            text = "Funkwhale, Navidrome, Ampache and other servers that speak OpenSubsonic. Tangle adds the music that’s yours and searches the rest. You can add more servers later in Settings.",
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            style = typography.uiSmRegular.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
