package com.velnoro.ui.shell.inspector

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleListGroup
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipPopup
import com.velnoro.p3.ui.designsystem.components.TangleTooltipText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

@Composable
private fun InspectorAlsoAvailableOnSection(
  items: List<InspectorTrackAvailabilityItem>,
  isLoading: Boolean,
  emptyMessage: String? = null,
) {
    InspectorScenarioSection(title = InspectorScenarioStrings.alsoAvailableOn) {
      // animateContentSize smooths height changes over 200 ms, for example when the loading row is
      // swapped for items or for the empty message.
      Column(
        modifier = Modifier.animateContentSize(
          animationSpec = tween(
            durationMillis = 200,
            easing = MotionTokens.MotionAliases.emphasizedEasing,
          ),
        ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.s),
        horizontalAlignment = Alignment.Start,
      ) {
        items.forEach { item ->
          AnimatedVisibility(
            visible = true,
            exit = shrinkVertically(
              animationSpec = tween(
                durationMillis = 200,
                easing = MotionTokens.MotionAliases.emphasizedEasing,
              ),
            ) + fadeOut(
              animationSpec = tween(
                durationMillis = 200,
                easing = MotionTokens.MotionAliases.emphasizedEasing,
              ),
            ),
          ) {
            AlsoAvailableOnEntry(item = item)
          }
        }

        // The loading row comes after any items already listed, so partial results stay visible
        // while more providers load.
        if (isLoading) {
          TangleListGroup {
            // This is a disabled placeholder row with no click handler, so it cannot be mistaken
            // for a provider entry.
            TangleListItem(
              headline = InspectorScenarioStrings.providersLoadingHeadline,
              supporting = InspectorScenarioStrings.providersLoadingSupporting,
              leading = TangleListItemLeading.None,
              enabled = false,
            )
          }
        } else if (items.isEmpty() && emptyMessage != null) {
          // Tone4 is taken from the dark theme palette directly rather than from the current
          // theme.
          TangleText(
            text = emptyMessage,
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.DarkPrimary.Tone4,
          )
        }
      }
    }
}

@Composable
private fun InspectorAvailabilityActionButton(
  contentDescription: String,
  icon: ImageVector,
  onClick: () -> Unit,
) {
    // This flag drives only the long-press popup below. It is separate from whatever TangleTooltip
    // shows on its own, and it is remembered per call site, so each button tracks its own popup.
    var showTooltip by remember {
      mutableStateOf(false)
    }
    TangleTooltip(
      modifier = Modifier.clearAndSetSemantics {
        this.contentDescription = contentDescription
      },
      tooltip = {
        TangleTooltipText(contentDescription)
      },
    ) {
      TangleIconButton(
        onClick = onClick,
        icon = icon,
        contentDescription = contentDescription,
        size = TangleIconButtonSize.ExtraSmall,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        onLongClick = { showTooltip = true },
      )
    }

    // A long press keeps the tooltip open until it is dismissed.
    if (showTooltip) {
      TangleTooltipPopup(
        onDismissRequest = { showTooltip = false },
      ) {
        TangleTooltipText(contentDescription)
      }
    }
}

@Composable
private fun InspectorTrackSourcesSection(
  sources: List<InspectorTrackSourceItem>,
  selectedSource: SourceKind? = null,
  title: String,
) {
    InspectorScenarioSection(title = title) {
      // This wrapper uses the same 200 ms emphasized easing as the row enter animation, so height
      // growth and the row's expansion stay in step.
      Column(
        modifier = Modifier.animateContentSize(
          animationSpec = tween(
            durationMillis = 200,
            easing = MotionTokens.MotionAliases.emphasizedEasing,
          ),
        ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.s),
        horizontalAlignment = Alignment.Start,
      ) {
        // All sources share one list group, so they render as a single grouped block. Spacing from
        // the Column applies only between this group and any sibling content.
        TangleListGroup {
          sources.forEach { source ->
            AnimatedVisibility(
              visible = true,
              // Only the selected source animates in; the others appear at once.
              enter = if (source.source == selectedSource) {
                expandVertically(
                  animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.MotionAliases.emphasizedEasing,
                  ),
                ) + fadeIn(
                  animationSpec = tween(
                    durationMillis = 200,
                    easing = MotionTokens.MotionAliases.emphasizedEasing,
                  ),
                )
              } else {
                // EnterTransition.None means non-selected rows appear at full size on first
                // composition, so only the selected row animates. Comparing against a null
                // selectedSource matches nothing, so then no row animates.
                EnterTransition.None
              },
            ) {
              TangleListItem(
                headline = source.label,
                supporting = source.secondaryText,
                leading = TangleListItemLeading.Source,
                source = source.source,
                trailing = TangleListItemTrailing.None,
                onClick = source.onClick,
              )
            }
          }
        }
      }
    }
}
