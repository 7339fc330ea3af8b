/*
 * Renders an optional section title above a fixed-height, horizontally scrollable row of cards,
 * with left and right overflow indicators laid over the row. The width of the clipped viewport and
 * the width of the card row are captured on layout and combined with the scroll position to decide
 * which indicators show and how far the row can scroll. Padding and title spacing depend on
 * whether the shell chrome is compact. Tapping a card reports that card's id through the callback.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardData
import com.velnoro.p3.ui.designsystem.components.TangleCardView
import com.velnoro.p3.ui.designsystem.components.TangleHorizontalOverflowDirection
import com.velnoro.p3.ui.designsystem.components.TangleHorizontalOverflowIndicator
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
public fun LibraryTopCardsRow(
  state: LibraryTopCardsState,
  onCardAction: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no cards nothing is drawn, not even the title.
  if (state.cards.isEmpty()) return

  val horizontalScrollState = rememberScrollState()
  // Both widths stay 0 until the first layout pass, so overflowAvailable is false on the first
  // frame and neither indicator shows.
  val viewportWidth = remember { mutableStateOf(0) }
  val contentWidth = remember { mutableStateOf(0) }
  // Scrollable range, for example content 900 and viewport 600 give 300, while content narrower
  // than the viewport gives a negative value clamped to 0.
  val maxDistance = (contentWidth.value - viewportWidth.value).coerceAtLeast(0)
  val overflowAvailable = viewportWidth.value > 0 && contentWidth.value > viewportWidth.value
  val showLeftIndicator = overflowAvailable && horizontalScrollState.value > 0
  // With maxDistance 300, a scroll of 120 shows the right indicator and a scroll of 300 hides it.
  val showRightIndicator = overflowAvailable && horizontalScrollState.value < maxDistance

  val spacing = TangleDesignSystem.spacing
  val chrome = ShellChromeLocals.current
  // Compact chrome gets tighter side padding (space16 instead of space24) and bottom padding
  // (space4 instead of space20).
  val horizontalPadding = if (chrome == ShellChrome.Compact) spacing.space16 else spacing.space24
  val verticalPadding = if (chrome == ShellChrome.Compact) spacing.space4 else spacing.space20

  // Keep the scroll position in range when the content gets narrower.
  LaunchedEffect(maxDistance) {
    if (horizontalScrollState.value > maxDistance) {
      horizontalScrollState.scrollTo(maxDistance)
    }
  }

  val title = state.title
  // Compact chrome takes precedence over whether a title exists. Otherwise an untitled row gets
  // the larger top spacing (space20) and a titled row gets space4. The result is applied as the
  // column's top padding.
  val titleToCardsSpacing = when {
    chrome == ShellChrome.Compact -> spacing.space12
    title == null -> spacing.space20
    else -> spacing.space4
  }

  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(
        start = horizontalPadding,
        top = titleToCardsSpacing,
        end = horizontalPadding,
        bottom = verticalPadding,
      ),
    verticalArrangement = Arrangement.spacedBy(spacing.space8),
    horizontalAlignment = Alignment.Start,
  ) {
    if (title != null) {
      TangleText(
        text = title,
        style = TangleDesignSystem.typography.sectionTitle,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
      )
    }
    // This box clips the scrolled content and reports the visible width. The indicators below fill
    // it via matchParentSize, so they overlay the cards.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(64.dp)
        .clipToBounds()
        .onGloballyPositioned {
          viewportWidth.value = it.size.width
        },
      contentAlignment = Alignment.TopStart,
    ) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .horizontalScroll(horizontalScrollState),
        contentAlignment = Alignment.TopStart,
      ) {
        // The row sits inside the scrolling box, so its measured width is the full content width
        // rather than the viewport width.
        Row(
          modifier = Modifier.onGloballyPositioned {
            contentWidth.value = it.size.width
          },
          horizontalArrangement = Arrangement.spacedBy(spacing.space8),
          verticalAlignment = Alignment.Top,
        ) {
          // The mobileSourceCard check matches the exact counter text "No changes", so any other
          // wording keeps the counter and dot.
          state.cards.forEach { card ->
            // On compact chrome, unchanged source cards hide their counter and dot.
            val mobileSourceCard = chrome == ShellChrome.Compact &&
              card.appearance == TangleCardAppearance.Source &&
              card.counter == "No changes"
            // When the check holds, the counter is replaced with an empty string and dotTone
            // becomes null via takeUnless. All other fields are copied unchanged.
            TangleCardView(
              card = TangleCardData(
                appearance = card.appearance,
                title = card.title,
                secondary = card.secondary,
                counter = if (mobileSourceCard) "" else card.counter,
                tooltip = card.tooltip,
                source = card.source,
                listType = card.listType,
                dotTone = card.dotTone.takeUnless { mobileSourceCard },
                counterWarningPrefixLength = card.counterWarningPrefixLength,
              ),
              onAction = { onCardAction(card.id) },
            )
          }
        }
      }
      // Both indicators are drawn after the scrolling box, so they sit above it. They share the
      // same scroll state and maxDistance, and only their direction and visibility flag differ.
      TangleHorizontalOverflowIndicator(
        direction = TangleHorizontalOverflowDirection.Left,
        visible = showLeftIndicator,
        maxScroll = maxDistance,
        scrollState = horizontalScrollState,
        modifier = Modifier.matchParentSize(),
        height = 64.dp,
        overlay = true,
      )
      TangleHorizontalOverflowIndicator(
        direction = TangleHorizontalOverflowDirection.Right,
        visible = showRightIndicator,
        maxScroll = maxDistance,
        scrollState = horizontalScrollState,
        modifier = Modifier.matchParentSize(),
        height = 64.dp,
        overlay = true,
      )
    }
  }
}
