/*
 * Renders a compact sheet for checking a proposed track match. A scrollable stack of track cards
 * is built from a MatchCheckUiModel, and a footer of decision buttons sits under the mini-player.
 * Nothing here keeps state. Every tap becomes a MatchCheckAction passed to the single onAction
 * callback, identified by a track key or a button kind. All cards share one layout that hands the
 * artwork to MatchCheckArtwork and the caller's artworkContent, with an optional trailing slot
 * filled by a small button. Test tags come from MatchCheckKeys, so each card, play toggle and
 * button can be found by key.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchAction
import com.velnoro.trackmatch.ui.shell.combine.actionLabel
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.player.ui.shell.compact.compactSheetMiniPlayer

/**
 * Compact match-check sheet: the user's track, the found match, an optional
 * reason, the offers to buy and the tracks marked wrong, with the decision
 * footer below the mini-player.
 *
 * Display-only: every button emits a [MatchCheckAction].
 */
@Composable
public fun MatchCheckSheet(
  model: MatchCheckUiModel,
  onAction: (MatchCheckAction) -> Unit,
  artworkContent: @Composable (artworkKey: String, modifier: Modifier) -> Unit,
) {
  // The spacing tokens are read once here for the body; the mini-player lambda reads
  // TangleDesignSystem.spacing directly instead.
  val spacing = TangleDesignSystem.spacing
  // The sheet's close gesture is turned into DismissAction, so the caller decides whether the
  // sheet actually goes away.
  CompactSheetScaffold(
    onClose = { onAction(MatchCheckAction.DismissAction) },
    modifier = Modifier.testTag("ui-shell:compact-match-check"),
    height = CompactSheetHeight.Content,
    // Mini-player with the decision footer beneath it.
    miniPlayer = {
      Column {
        // The mini-player comes first in the slot, so the decision footer always renders below it.
        compactSheetMiniPlayer(
          Modifier.padding(
            horizontal = TangleDesignSystem.spacing.space8,
            vertical = TangleDesignSystem.spacing.space4,
          ),
        )
        // The footer lives in the mini-player slot, not in the scrolling body, so the decision
        // buttons stay outside the verticalScroll and are not scrolled away with long card lists.
        MatchCheckFooter(model, onAction)
      }
    },
  ) {
    // The sheet's scrollable body: the card stack.
    Column(
      modifier = Modifier
        .weight(1f, fill = false)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = spacing.space16, vertical = spacing.space8),
      verticalArrangement = Arrangement.spacedBy(spacing.space12),
      horizontalAlignment = Alignment.Start,
    ) {
      // The title is the first child of a column weighted with fill = false. That column takes at
      // most the remaining height and scrolls when its cards overflow. The heading semantics mark
      // the title for screen-reader navigation.
      TangleText(
        text = model.title,
        modifier = Modifier.semantics { heading() },
        style = TangleDesignSystem.typography.heading,
        color = DesignColors.DarkTheme.DarkPrimary.tone1,
      )

      // The user's own track, then the found match.
      MatchCheckTrackCard(model.yours, onAction, artworkContent)
      // When found is null, no card takes its place, and the reason text, if any, follows the
      // user's card directly.
      model.found?.let { c -> MatchCheckTrackCard(c, onAction, artworkContent) }

      // The explicit no-match reason.
      model.reason?.let { r ->
        TangleText(
          text = r,
          style = TangleDesignSystem.typography.body,
          color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
      }

      // Offers to buy, each with a Buy button.
      if (model.offers.isNotEmpty()) {
        // The "Buy at:" label and the offer cards appear only when at least one offer exists. An
        // empty list renders neither.
        TangleText(
          text = "Buy at:",
          style = TangleDesignSystem.typography.label,
          color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
        // Each offer reuses the shared card and fills its trailing slot with a Buy button.
        model.offers.forEach { offer ->
          MatchCheckTrackCard(offer.track, onAction, artworkContent) {
            // The offer is identified only by its track key, both in the button's test tag and in
            // BuyAction.
            MatchCheckSmallButton("Buy", MatchCheckKeys.buyKey(offer.track.key)) { onAction(MatchCheckAction.BuyAction(offer.track.key)) }
          }
        }
      }

      // Tracks marked wrong, dimmed, each with a button to use it anyway.
      if (model.rejected.isNotEmpty()) {
        // Like the offers header, this label is skipped when the rejected list is empty.
        TangleText(
          text = "Marked wrong",
          style = TangleDesignSystem.typography.label,
          color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
        // Rejected cards pass dim = true, but their trailing button sits outside the dimmed group
        // and keeps full opacity.
        model.rejected.forEach { track ->
          MatchCheckTrackCard(track, onAction, artworkContent, dim = true) {
            // The label comes from the shared actionLabel for UseRejected. A null sourceLabel is
            // passed as an empty string rather than skipping the button.
            MatchCheckSmallButton(actionLabel(TrackMatchAction.UseRejected, track.sourceLabel.orEmpty()), MatchCheckKeys.useRejectedKey(track.key)) { onAction(MatchCheckAction.UseRejectedAction(track.key)) }
          }
        }
      }
    }
  }
}

/**
 * The sheet's decision footer: the primary buttons share one row equally, the
 * secondary ghost buttons sit full-width below it. Renders nothing when there
 * are no buttons.
 */
@Composable
private fun MatchCheckFooter(model: MatchCheckUiModel, onAction: (MatchCheckAction) -> Unit) {
  // With both lists empty, nothing is emitted, not even the padded column. With only secondary
  // buttons, the primary row below is skipped.
  if (model.buttons.isEmpty() && model.secondary.isEmpty()) return
  val spacing = TangleDesignSystem.spacing
  // Centered horizontal alignment has no visible effect on the children, since both the row and
  // the secondary buttons fill the full width.
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space16, vertical = spacing.space12),
    verticalArrangement = Arrangement.spacedBy(spacing.space8),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    if (model.buttons.isNotEmpty()) {
      // Top alignment keeps buttons of different heights lined up at their top edge.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.Top,
      ) {
        // Each primary button gets weight 1f, so n buttons split the row equally after (n-1) gaps
        // of space8. For example, three buttons each get a third of the remaining width. The
        // primary flag chooses Filled/Brand over Tonal/Neutral, and maxLines = 1 keeps labels on
        // one line.
        model.buttons.forEach { b ->
          TangleButton(
            text = b.label,
            onClick = { onAction(MatchCheckAction.ButtonAction(b.kind)) },
            modifier = Modifier.weight(1f).testTag(MatchCheckKeys.actionKey(b.kind)),
            size = TangleButtonSize.Medium,
            appearance = if (b.primary) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
            tone = if (b.primary) TangleButtonTone.Brand else TangleButtonTone.Neutral,
            maxLines = 1,
          )
        }
      }
    }
    // Secondary actions, full-width under the primary row; "search yourself"
    // carries a magnifying-glass icon.
    model.secondary.forEach { b ->
      TangleButton(
        text = b.label,
        onClick = { onAction(MatchCheckAction.ButtonAction(b.kind)) },
        modifier = Modifier.fillMaxWidth().testTag(MatchCheckKeys.actionKey(b.kind)),
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        leadingIcon = if (b.kind == MatchCheckActionKind.SearchYourself) AppIcons.magnifyingGlass() else null,
      )
    }
  }
}

// ---- the track card --------------------------------------------------------

private val artworkSize: Dp = 56.dp

/**
 * The shared track card used for the user's track, the found match, the offers
 * and the rejected list: artwork, eyebrow, title, detail lines and an optional
 * confidence label, with an optional trailing option button.
 */
@Composable
private fun MatchCheckTrackCard(
  track: MatchCheckTrackUiModel,
  onAction: (MatchCheckAction) -> Unit,
  artworkContent: @Composable (artworkKey: String, modifier: Modifier) -> Unit,
  dim: Boolean = false,
  options: (@Composable () -> Unit)? = null,
) {
  // The card's shape, spacing and typography all come from TangleDesignSystem tokens.
  val spacing = TangleDesignSystem.spacing
  val typography = TangleDesignSystem.typography
  // One shape is used for the clip, the background and the border, so all three follow the same
  // corners. The padding comes after the border, so the content is inset inside it.
  val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(shape)
      .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
      .border(
        width = TangleDesignSystem.strokes.thin,
        color = DesignColors.AccentTheme.AccentPrimary.tone4,
        shape = shape,
      )
      .padding(spacing.space12)
      .testTag(MatchCheckKeys.trackKey(track.key)),
    horizontalArrangement = Arrangement.spacedBy(spacing.space12),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Only the information group is dimmed; the option button stays readable.
    Row(
      modifier = Modifier
        .weight(1f)
        .then(if (dim) Modifier.alpha(0.45f) else Modifier),
      horizontalArrangement = Arrangement.spacedBy(spacing.space12),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The artwork sits inside the dimmed group, so a rejected card's artwork and play overlay
      // are dimmed with its text.
      MatchCheckArtwork(track, onAction, artworkContent)
      // The weighted text column takes the width left after the artwork and the confidence label,
      // so long titles wrap to two lines and then ellipsize instead of pushing the label off the
      // card.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The eyebrow is uppercased when rendered; the model holds it as given.
        TangleText(
          text = track.eyebrow.uppercase(),
          style = typography.labelCaps,
          color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
        TangleText(
          text = track.title,
          style = typography.title,
          color = DesignColors.DarkTheme.DarkPrimary.tone1,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        // Detail lines appear in this order: subtitle, then sourceLabel, each only when non-null.
        // With subtitle null and sourceLabel set, exactly one line shows; with both null, none
        // does.
        listOfNotNull(track.subtitle, track.sourceLabel).forEach { line ->
          TangleText(
            text = line,
            style = typography.label,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      // The confidence label follows the text column and is absent when null.
      track.confidenceLabel?.let {
        TangleText(
          text = it,
          style = typography.caption,
          color = DesignColors.DarkTheme.DarkTertiary.tone1,
        )
      }
    }
    // The options slot is drawn after the dimmed group at full opacity. A null slot means the card
    // has no trailing button.
    options?.invoke()
  }
}

/**
 * The card's 56dp artwork: for a [MatchCheckTrackUiModel.playable] track it is a
 * play/pause toggle with an icon overlay, otherwise static. The image itself is
 * rendered through `artworkContent`.
 */
@Composable
private fun MatchCheckArtwork(
  track: MatchCheckTrackUiModel,
  onAction: (MatchCheckAction) -> Unit,
  artworkContent: @Composable (artworkKey: String, modifier: Modifier) -> Unit,
) {
  val radii = TangleDesignSystem.radii
  // The click handling, button role, description and test tag are attached only for playable
  // tracks. Static artwork carries none of them.
  Box(
    modifier = Modifier
      .size(artworkSize)
      .clip(RoundedCornerShape(radii.small))
      .then(
        if (track.playable) {
          Modifier
            .tangleClickable { onAction(MatchCheckAction.TogglePlayAction(track.key)) }
            .semantics {
              role = Role.Button
              // The description follows the current state. For a track titled "Song", it reads
              // "Pause Song" while playing and "Play Song" otherwise. The overlay icon below has
              // no description of its own, so the state is announced once, from this box.
              contentDescription = if (track.playing) "Pause ${track.title}" else "Play ${track.title}"
            }
            .testTag(MatchCheckKeys.playKey(track.key))
        } else {
          Modifier
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    // The caller draws the image for track.key across the whole 56dp box. It is drawn first, so
    // the play overlay stacks on top of it.
    artworkContent(track.key, Modifier.fillMaxSize())
    if (track.playable) {
      // The 28dp overlay is centered by the parent box's content alignment and uses a 0.6-alpha
      // background, so the artwork stays partly visible behind the icon.
      Box(
        modifier = Modifier
          .size(28.dp)
          .clip(RoundedCornerShape(radii.medium))
          .background(DesignColors.ContrastTheme.ContrastPrimary.tone1.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
      ) {
        // The icon shows the action a tap performs: pause while playing, play otherwise.
        TangleIcon(
          icon = if (track.playing) AppIcons.pauseFill() else AppIcons.playFill(),
          contentDescription = null,
          size = TangleIconSize.Icon16,
          tint = DesignColors.LightTheme.LightPrimary.tone1,
        )
      }
    }
  }
}

// ---- the card's option button (Buy / Use anyway) ---------------------------

@Composable
private fun MatchCheckSmallButton(label: String, tag: String, onClick: () -> Unit) {
  // Small tonal button with a 40dp minimum height.
  TangleButton(
    text = label,
    onClick = onClick,
    modifier = Modifier
      .heightIn(min = 40.dp)
      .testTag(tag),
    size = TangleButtonSize.Small,
    appearance = TangleButtonAppearance.Tonal,
    tone = TangleButtonTone.Neutral,
    maxLines = 1,
  )
}
