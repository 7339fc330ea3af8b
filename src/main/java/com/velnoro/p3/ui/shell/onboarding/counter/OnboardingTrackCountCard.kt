/*
 * Draws a fixed-height, round-cornered onboarding card with a cover field on top and a track count
 * with its label below. The cover field takes whatever height is left after the count block. The
 * same `inLibrary` flag picks the label and sets the cover field's `animateIn`. The count and
 * label are merged into one accessibility node.
 */
package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Fixed-height onboarding card: the cover field on top, with the rolling track count and
 * its label beneath. The count and label are announced together as one description.
 */
@Composable
fun OnboardingTrackCountCard(
  count: Int,
  inLibrary: Boolean,
  modifier: Modifier = Modifier,
  items: List<ImageItem> = emptyList(),
  isDark: Boolean = CompositionFlags.prefersReducedMotion.current,
  seed: Long? = null,
) {
  // With count 12 and inLibrary true, the visible text is "12" over "TRACKS IN YOUR LIBRARY".
  val label = if (inLibrary) "TRACKS IN YOUR LIBRARY" else "TRACKS SO FAR"
  val tokens = TangleDesignSystem.spacing
  // Clip comes before background so the fill follows the rounded corners. Padding comes after
  // background so the padded edge is filled too.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .height(CardHeight)
      .clip(CardShape)
      .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
      .padding(horizontal = tokens.space16, vertical = tokens.space12)
      .testTag("ui-shell:onboarding:track-count-card"),
    verticalArrangement = Arrangement.spacedBy(tokens.space12),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // weight(1f) gives the cover field the height left over inside the fixed card height, after
    // padding, spacing and the count block.
    OnboardingCoverField(
      animateIn = inLibrary,
      artworks = items,
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      seed = seed,
    )
    // Clearing the children's semantics makes screen readers announce this one description instead
    // of two separate texts.
    Column(
      modifier = Modifier.clearAndSetSemantics {
        // Example: count 12 with inLibrary false is read as "12 TRACKS SO FAR".
        contentDescription = "$count $label"
      },
      verticalArrangement = Arrangement.spacedBy(tokens.space8),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      RollingCount(
        count = count,
        color = DesignColors.DarkTheme.DarkPrimary.tone1,
        style = TangleDesignSystem.typography.uiXxlSemiBold,
      )
      // This shows the same label string used in the description, so the visible and spoken text
      // always match.
      TangleText(
        text = label,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
        textStyle = TangleDesignSystem.typography.uiXsMedium,
      )
    }
  }
}

/** Fixed height of the count card. */
private val CardHeight = 154.dp

/** Corner shape of the card. */
private val CardShape = RoundedCornerShape(16.dp)
