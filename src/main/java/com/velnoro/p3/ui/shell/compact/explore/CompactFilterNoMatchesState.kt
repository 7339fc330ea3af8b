/*
 * Turns the compact list's filter situation into the texts of an empty-result message and draws
 * that message. buildState chooses a title, an optional body and the action labels from the track
 * and filter flags. The composable draws a funnel badge, then the title and body, then up to two
 * full-width buttons. The remove and clear buttons hand control back to the caller through
 * onRemoveChip and onClearFilters.
 */
package com.velnoro.p3.ui.shell.compact.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.filterstate.ColumnSelection
import com.velnoro.p3.ui.support.formatCountInt
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * What the compact list shows when its filters leave no track: [title], [body], the remove action's text for
 * [activeChip] and the clear action's text; a null text leaves its action out.
 */
public data class CompactFilterNoMatchesState(
  val title: String,
  val body: String?,
  val activeChip: ColumnSelection?,
  val clearActionText: String?,
  val removeActionText: String? = null,
)

/**
 * Has two outcomes. Tracks with no active filters give a short title naming the first filter
 * column (or defaultName) and no body or actions. Every other input gives the filter-count body
 * and at least the clear action.
 */
public fun buildState(
  defaultName: String,
  filterCount: Int,
  hasTracks: Boolean,
  firstFilterColumnLabel: String?,
  hasActiveFilters: Boolean,
  activeChip: ColumnSelection?,
  labelForChip: (ColumnSelection) -> String,
): CompactFilterNoMatchesState {
  /**
   * Example: hasTracks true, hasActiveFilters false, firstFilterColumnLabel null, defaultName
   * "Library" gives the title No tracks match “Library” yet, with no buttons.
   */
  if (hasTracks && !hasActiveFilters) {
    val label = firstFilterColumnLabel ?: defaultName
    return CompactFilterNoMatchesState(title = "No tracks match “${label}” yet", body = null, activeChip = null, clearActionText = null)
  }
  /**
   * The column label is used only when there are tracks; without tracks the body always names
   * defaultName.
   */
  val subject = (if (hasTracks) firstFilterColumnLabel else null) ?: defaultName
  /**
   * A filterCount of exactly 1 takes the singular sentence; every other count takes the plural
   * one, formatted by formatCountInt.
   */
  return CompactFilterNoMatchesState(
    title = "No tracks match these filters",
    body = if (filterCount == 1) "Your filter leaves nothing in ${subject}." else "Together, your ${formatCountInt(filterCount)} filters leave nothing in ${subject}.",
    removeActionText = activeChip?.let(labelForChip),
    clearActionText = if (hasTracks) "Reset" else "Clear all filters",
    activeChip = activeChip,
  )
}

@Composable
public fun CompactFilterNoMatchesState(state: CompactFilterNoMatchesState, onRemoveChip: (ColumnSelection) -> Unit, onClearFilters: () -> Unit, modifier: Modifier = Modifier) {
  val spacing = TangleDesignSystem.spacing
  val dividerWidth = TangleDesignSystem.borders.hairline
  val dividerColor = DesignColors.Border.Divider.subtle
  // Thin divider line drawn along the top edge
  Column(modifier = modifier.fillMaxWidth().drawBehind {
    // Draws the line at half the stroke width so the whole stroke sits inside the top edge. A
    // drawLine stroke is centred on its path, so drawing at y = 0 would clip half of it.
    val strokePx = dividerWidth.toPx()
    drawLine(dividerColor, start = Offset(0f, strokePx / 2f), end = Offset(size.width, strokePx / 2f), strokeWidth = strokePx)
  }.padding(start = spacing.space32, end = spacing.space32, bottom = 72.dp).testTag("compact-filter-no-matches"), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(spacing.space16, Alignment.CenterVertically)) {
    Box(modifier = Modifier.size(56.dp).clip(CircleShape).background(DesignColors.Surface.Accent.subtle), contentAlignment = Alignment.Center) {
      // Passing null as the description marks the icon as decorative for accessibility services.
      TangleIcon(AppIcons.funnel(), null, Modifier.size(28.dp), tint = DesignColors.Content.OnAccent.strong)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      // The heading semantics let screen readers jump to the title.
      TangleText(text = state.title, style = TangleDesignSystem.typography.title.copy(textAlign = TextAlign.Center), modifier = Modifier.semantics { this.heading() }, color = DesignColors.Text.Neutral.primary)
      state.body?.let { TangleText(text = it, style = TangleDesignSystem.typography.body.copy(textAlign = TextAlign.Center), color = DesignColors.Text.Neutral.tertiary) }
    }
    // The action column is skipped when neither label exists, so no empty spacing is left behind.
    if (state.removeActionText != null || state.clearActionText != null) {
      Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        // The remove button needs both the chip and its label. buildState sets both from the same
        // activeChip, so they are null or non-null together.
        val removeChip = state.activeChip
        val removeText = state.removeActionText
        if (removeChip != null && removeText != null) {
          TangleButton(removeText, { onRemoveChip(removeChip) }, Modifier.fillMaxWidth().testTag("compact-filter-no-matches-remove"), TangleButtonSize.Medium, TangleButtonAppearance.Tonal, TangleButtonTone.Brand, null, null)
        }
        // The clear button uses a ghost neutral style and comes below the tonal brand remove
        // button.
        state.clearActionText?.let { clearText ->
          TangleButton(clearText, onClearFilters, Modifier.fillMaxWidth().testTag("compact-filter-no-matches-clear"), TangleButtonSize.Medium, TangleButtonAppearance.Ghost, TangleButtonTone.Neutral, null, null)
        }
      }
    }
  }
}
