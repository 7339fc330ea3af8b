/*
 * Draws one card in the duplicate-resolution list: two candidate tracks on the left and a
 * confidence badge plus three action icons on the right. The card composable splits the row into a
 * weighted track column and a right column stretched to the row's intrinsic height, so the badge
 * sits at the top and the actions at the bottom. Hover state from one remembered interaction
 * source, combined with the isActive flag, picks the border color and width. The same two values
 * decide whether the actions are shown. The actions go through SettledStatusSlot together with
 * statusText and isSettled, and the icons are enabled only when the card is active or hovered and
 * statusText is null.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork

import org.jetbrains.compose.resources.painterResource

import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

/**
 * The caller owns selection, so isActive only changes styling, while onClick reports a tap on the
 * card as a whole. statusText and isSettled are passed through unchanged to the action slot.
 */
@Composable
internal fun ResolveDuplicatesPairCard(
  pair: ResolveDuplicatesPair,
  isActive: Boolean,
  onKeepSeparate: () -> Unit,
  onDismiss: () -> Unit,
  onMerge: () -> Unit,
  onClick: () -> Unit = {},
  modifier: Modifier = Modifier,
  statusText: String? = null,
  isSettled: Boolean = false,
) {
  val spacing = TangleDesignSystem.spacing

  val radii = TangleDesignSystem.radii
  // Hover tracking needs a remembered source so that hoverable and collectIsHoveredAsState observe
  // the same instance across recompositions.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  val shape = RoundedCornerShape(radii.spacingLg)
  // Active takes priority over hover. For example, an active card that is also hovered still gets
  // AccentSecondary tone1, and only an inactive, unhovered card falls back to AccentPrimary tone3.
  val borderColor =
    if (isActive) DesignColors.AccentTheme.AccentSecondary.instance.tone1
    else if (isHovered) DesignColors.AccentTheme.AccentPrimary.instance.tone2
    else DesignColors.AccentTheme.AccentPrimary.instance.tone3
  // Hovering alone is enough to reveal the actions, so a user can act on a pair without selecting
  // it first.
  val isVisuallyActive = isActive || isHovered

  // Only selection thickens the border; hovering changes the color but keeps width1.
  val borderWidth = if (isActive) BorderWidths.width2 else BorderWidths.width1

  // Because border, hoverable and tangleClickable come before padding, the border is drawn at the
  // outer edge and the padded area still responds to hover and clicks. IntrinsicSize.Min gives the
  // row a fixed height, which the right column's fillMaxHeight then fills.
  Row(
      modifier =
          modifier
              .fillMaxWidth()
              .height(IntrinsicSize.Min)
              .border(width = borderWidth, color = borderColor, shape = shape)
              .hoverable(interactionSource)
              .tangleClickable(onClick = onClick)
              .padding(spacing.space12)
              .testTag("resolve-duplicates-pair-card"),
      horizontalArrangement = Arrangement.spacedBy(spacing.space8),
      verticalAlignment = Alignment.Top,
  ) {
    // The weight gives the tracks all the width the score column does not need. CenterVertically
    // overrides the row's Top alignment for this column only.
    Column(
        modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
      ResolveDuplicatesPairTrack(pair.first)
      ResolveDuplicatesPairTrack(pair.second)
    }

    // With fillMaxHeight and SpaceBetween, the badge is pinned to the top and the actions to the
    // bottom, however tall the two tracks make the card.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.End,
    ) {
      ResolveDuplicatesConfidenceScore(pair.confidencePercent)
      ResolveDuplicatesPairActions(
          isActive = isVisuallyActive,
          statusText = statusText,
          onKeepSeparate = onKeepSeparate,
          onDismiss = onDismiss,
          onMerge = onMerge,
          isSettled = isSettled,
      )
    }
  }
}

@Composable
private fun ResolveDuplicatesPairTrack(track: ResolveDuplicatesPairTrack) {
  val spacing = TangleDesignSystem.spacing
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(spacing.space8),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    ResolveDuplicatesPairArtwork(item = track.artwork)
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(spacing.space0),
        horizontalAlignment = Alignment.Start,
    ) {
      // Title and artist are each kept to one line with an ellipsis, so a long name cannot make a
      // track taller or push the artwork aside.
      TangleText(
          text = track.title,
          style = TangleDesignSystem.typography.titleMedium,
          color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
          maxLines = 1,
          softWrap = false,
          overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
      )
      TangleText(
          text = track.artist,
          style = TangleDesignSystem.typography.bodySmall,
          color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
          maxLines = 1,
          softWrap = false,
          overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
      )
    }
  }
}

/**
 * Both branches share the same size and clip modifier, so a missing image still takes up the same
 * square as loaded artwork.
 */
@Composable
private fun ResolveDuplicatesPairArtwork(item: ImageItem?) {
  val radii = TangleDesignSystem.radii
  val artworkModifier =
      Modifier
          .size(SizeTokens.PanelSizes.size36)
          .clip(RoundedCornerShape(radii.spacingXs))
  // When there is no image item, the bundled placeholder is drawn and the function returns early,
  // so LibraryTrackArtwork is never called with null.
  if (item == null) {
    Image(
        painter = painterResource(Res.drawable.track_artwork_placeholder),
        contentDescription = null,
        modifier = artworkModifier,
        contentScale = ContentScale.Crop,
    )
    return
  }
  LibraryTrackArtwork(
      item = item,
      modifier = artworkModifier,
      contentScale = ContentScale.Crop,
      decodeSize = 72,
  )
}

@Composable
private fun ResolveDuplicatesConfidenceScore(percent: Int) {
  // Compact chrome styles the badge through groupForScore and confidenceStyle, which also supply a
  // dot color and a test tag. Other chrome picks its colors from the thresholds below and passes
  // no dot or tag.
  if (com.velnoro.mobile.ui.shell.host.LocalShellChrome.current == com.velnoro.mobile.ui.shell.host.ShellChrome.Compact) {
    val group = groupForScore(percent)
    val s = confidenceStyle(group)
    SyncResolveConfidencePercentBadge(
        percent = percent,
        background = s.badgeBackground,
        textColor = s.badgeText,
        modifier = Modifier.testTag("resolve-duplicates-pair-score"),
        dotColor = s.dot,
    )
    return
  }
  // The branches are checked in order, so the lower bounds are inclusive. For example, 90 lands in
  // the first branch, 89 and 70 in the second, and 69 or any negative value in the fallback.
  val (bg, content) = when {
    percent >= 90 -> {
      DesignColors.ContrastTheme.ContrastSecondary.instance.tone3 to
        DesignColors.DarkTheme.DarkSecondary.instance.tone3
    }
    percent >= 70 -> {
      DesignColors.ContrastTheme.ContrastTertiary.instance.tone1 to
        DesignColors.DarkTheme.DarkTertiary.instance.tone1
    }
    else -> {
      DesignColors.ContrastTheme.ContrastBackground.instance.tone1 to
        DesignColors.DarkTheme.DarkTertiary.instance.tone2
    }
  }

  SyncResolveConfidencePercentBadge(
      percent = percent,
      background = bg,
      textColor = content,
  )
}

@Composable
private fun ResolveDuplicatesPairActions(
  isActive: Boolean,
  statusText: String?,
  onKeepSeparate: () -> Unit,
  onDismiss: () -> Unit,
  onMerge: () -> Unit,
  isSettled: Boolean,
) {
  // Any non-null status text hides the icons even on a hovered or active card. For example, a
  // hovered card showing a status gets invisible, disabled icons.
  SettledStatusSlot(statusText = statusText, isSettled = isSettled) {
    ResolveDuplicatesPairActionIcons(
        isActive = isActive && statusText == null,
        onKeepSeparate = onKeepSeparate,
        onDismiss = onDismiss,
        onMerge = onMerge,
    )
  }
}

@Composable
private fun ResolveDuplicatesPairActionIcons(
    isActive: Boolean,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    onMerge: () -> Unit,
) {
  val spacing = TangleDesignSystem.spacing
  Row(
      // Inactive actions keep their space but are invisible and hidden from semantics.
      modifier = Modifier
          .alpha(if (isActive) 1f else 0f)
          .then(
              if (isActive) Modifier else Modifier.clearAndSetSemantics {},
          ),
      horizontalArrangement = Arrangement.spacedBy(spacing.space4),
      verticalAlignment = Alignment.Bottom,
  ) {
    // Each button is also disabled when inactive, because alpha 0 alone would leave the invisible
    // buttons clickable.
    PairActionButton(
        icon = AppIcons.circlesThree,
        label = "Keep separate",
        tag = "resolve-duplicates-pair-action-keep-separate",
        enabled = isActive,
        onClick = onKeepSeparate,
    )
    PairActionButton(
        icon = AppIcons.close,
        label = "Dismiss pair",
        tag = "resolve-duplicates-pair-action-dismiss",
        enabled = isActive,
        onClick = onDismiss,
    )
    PairActionButton(
        icon = AppIcons.intersect,
        label = "Merge and resolve",
        tag = "resolve-duplicates-pair-action-merge",
        enabled = isActive,
        onClick = onMerge,
    )
  }
}

/**
 * The one label string serves as both the tooltip text and the icon's content description, so the
 * two always match.
 */
@Composable
private fun PairActionButton(
    icon: ImageVector,
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
  TangleTooltipArea(
      tooltip = {
          TangleTooltip(text = label)
      },
  ) {
      TangleIconButton(
          onClick = onClick,
          modifier = Modifier.testTag(tag),
          icon = icon,
          contentDescription = label,
          size = TangleIconButtonSize.Small,
          appearance = TangleButtonAppearance.Link,
          tone = TangleButtonTone.Neutral,
          enabled = enabled,
      )
  }
}
