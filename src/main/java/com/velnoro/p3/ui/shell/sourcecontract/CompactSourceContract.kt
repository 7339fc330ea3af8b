/*
 * Draws the compact source-connection screen from a SourceContractUiModel, which holds the state,
 * and a SourceContractCompactContent, which holds the text and colours. CompactSourceContract
 * stacks a connection mark, the heading, a zone picked by model.source, a capability card and an
 * action button. Nothing here is remembered between recompositions: every user input leaves
 * through SourceContractCallbacks, and the caller feeds new values back in. When the Bandcamp
 * Subsonic model is present, BandcampConnectMethods replaces the username, capability and action
 * zones. triggerConnect lets the keyboard action start a connect under the same gates as the
 * visible button.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnoro.app.BrowserLauncher
import com.velnoro.app.ui.shell.settings.SettingsOAuthWaitingCancelButton
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

import java.util.Locale

/**
 * Compact source-connection surface: a connection mark (Tangle → source), a heading
 * with an optional subtitle, the source-specific zone, capability info, then the
 * primary action.
 */
@Composable
internal fun CompactSourceContract(
  model: SourceContractUiModel,
  callbacks: SourceContractCallbacks,
  compact: SourceContractCompactContent,
  modifier: Modifier = Modifier,
) {
  // Spacing tokens are read once and shared by the outer column and the heading column below.
  val spacing = TangleDesignSystem.spacing
  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(horizontal = 0.dp, vertical = spacing.space8),
    verticalArrangement = Arrangement.spacedBy(spacing.space16),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The mark uses compact.sourcePrimary for the source side, so the lines, badge border and
    // source tile all share that colour.
    CompactConnectionMark(kind = compact.sourceKind, sourcePrimary = compact.sourcePrimary)
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(spacing.space4),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The heading role lets screen readers jump to it, and contentDescription makes them read
      // compact.accessibleHeading in place of the visible text.
      TangleText(
        text = compact.heading,
        modifier = Modifier.semantics { heading(); contentDescription = compact.accessibleHeading },
        style = TangleDesignSystem.typography.title.copy(textAlign = TextAlign.Center),
      )
      // A null subtitle drops the row entirely, so the spacedBy gap after the heading is not added
      // twice.
      compact.subtitle?.let { sub ->
        TangleText(
          text = sub,
          style = TangleDesignSystem.typography.body.copy(textAlign = TextAlign.Center),
          color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
      }
    }

    // The Bandcamp connect panel replaces the username, capability and action zones.
    val bc = model.bandcampSubsonic.takeIf { model.source == SourceContractSource.Bandcamp }
    // Only Bandcamp, SpotifyCsv and Rekordbox get a zone here; every other source goes straight
    // from the heading to the capability card.
    when (model.source) {
      // bc is non-null only when the source is Bandcamp and bandcampSubsonic is set. The takeIf
      // stops a leftover bandcampSubsonic from hiding the card and action on another source: for
      // Rekordbox with bandcampSubsonic set, bc is null and both still show.
      SourceContractSource.Bandcamp -> if (bc != null) {
        BandcampConnectMethods(
          uiModel = model, subsonicModel = bc, callbacks = callbacks,
          compact = true,
        )
      } else {
        // The username field's keyboard action goes through triggerConnect, so pressing Enter
        // cannot connect while the button would be disabled or loading.
        CompactBandcampUsername(
          value = model.bandcampUsername,
          errorText = model.bandcampErrorText,
          onValueChange = callbacks.onBandcampUsernameChange,
          onConnect = { triggerConnect(model, callbacks) },
        )
      }
      SourceContractSource.SpotifyCsv -> CompactSpotifyCsvSteps()
      SourceContractSource.Rekordbox -> RekordboxLibraryLocationBar(
        path = model.rekordboxLibraryPath,
        onChange = callbacks.onChangeRekordboxLocation,
        errorText = model.rekordboxErrorText,
        enabled = model.rekordboxChangeLocationEnabled,
      )
      else -> Unit
    }

    // Both trailing zones need bc to be null, because the Bandcamp connect panel supplies its own
    // action and does not show this card.
    if (model.showCapabilities && bc == null) CompactCapabilityCard(compact.supported, compact.unsupported)
    if (model.showAction && bc == null) CompactSourceAction(model, callbacks, compact)
  }
}

// Tangle → source connection mark: the Tangle tile and the source tile, joined through
// a sync badge by lines in the brand and source colours.
@Composable
private fun CompactConnectionMark(kind: SourceKind, sourcePrimary: Color) {
  // The children run left to right as Tangle tile, brand line, sync badge, source line, source
  // tile. The badge sits in the middle, between the two line colours.
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    CompactMarkTile(SourceKind.Tangle, DesignColors.AccentTheme.AccentSecondary.tone1)
    CompactMarkLine(DesignColors.AccentTheme.AccentSecondary.tone1)
    // The badge border is a horizontal gradient from the brand accent to the source colour, which
    // blends the colours of the lines on each side.
    Box(
      modifier = Modifier
        .size(28.dp)
        .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5, CircleShape)
        .border(
          TangleDesignSystem.strokes.thin,
          Brush.horizontalGradient(
            listOf(DesignColors.AccentTheme.AccentSecondary.tone1, sourcePrimary),
          ),
          CircleShape,
        ),
      contentAlignment = Alignment.Center,
    ) {
      // The sync glyph is decorative, so it has a null contentDescription and screen readers skip
      // it.
      TangleIcon(
        icon = AppIcons.arrowsClockwise,
        contentDescription = null,
        size = TangleIconSize.Icon16,
        tint = DesignColors.LightTheme.LightSecondary.tone2,
      )
    }
    CompactMarkLine(sourcePrimary)
    CompactMarkTile(kind, sourcePrimary)
  }
}

/**
 * The tile is 44dp with a 28dp branded icon inside, and its border uses the given colour at 60%
 * alpha. The Tangle tile passes the accent colour, and the source tile passes the source colour.
 */
@Composable
private fun CompactMarkTile(kind: SourceKind, sourcePrimary: Color) {
  val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
  Box(
    modifier = Modifier
      .size(44.dp)
      .border(TangleDesignSystem.strokes.thin, sourcePrimary.copy(alpha = 0.6f), shape)
      .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5, shape),
    contentAlignment = Alignment.Center,
  ) {
    TangleSourceIcon(
      kind = kind,
      // The branded glyph carries its own colour, so it goes in untinted.
      modifier = Modifier.size(28.dp),
      appearance = TangleSourceIconAppearance.Branded,
      tint = null,
    )
  }
}

/**
 * Each connector is 16dp wide and one thin stroke tall, in the same 60% alpha colour as the tile
 * border next to it.
 */
@Composable
private fun CompactMarkLine(sourcePrimary: Color) {
  Box(
    modifier = Modifier
      .width(16.dp)
      .height(TangleDesignSystem.strokes.thin)
      .background(sourcePrimary.copy(alpha = 0.6f)),
  )
}

/**
 * This is a public, stateless field: the caller owns value. The clear button sends an empty string
 * through onValueChange instead of using a separate callback.
 */
@Composable
fun CompactBandcampUsername(
  value: String,
  errorText: String?,
  onValueChange: (String) -> Unit,
  onConnect: () -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space6),
    horizontalAlignment = Alignment.Start,
  ) {
    TangleText(
      text = "Bandcamp username",
      style = TangleDesignSystem.typography.label,
      color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
    )
    // A non-null errorText both switches the field into its error style and takes the place of the
    // default hint in the supporting text.
    TangleInputText(
      value = value,
      onValueChange = onValueChange,
      onClear = { onValueChange("") },
      placeholder = "yourname",
      leadingText = TangleLeadingText.LeadingTextLarge("bandcamp.com/"),
      accessibleLabel = "Bandcamp username",
      supportingText = errorText ?: "It’s the name in your profile link, bandcamp.com/yourname.",
      isError = errorText != null,
      keyboardOptions = TangleKeyboardOptions.asciiOptions,
      onImeAction = onConnect,
    )
  }
}

// Spotify CSV: numbered TuneMyMusic export steps, then a link to the export page.
@Composable
private fun CompactSpotifyCsvSteps() {
  val spacing = TangleDesignSystem.spacing
  // The step numbers come from index + 1, so the first string shows as 1 and the third as 3.
  val steps = listOf(
    "Export your Spotify library as a CSV with TuneMyMusic.",
    "Save the file to this device.",
    "Choose it here and Tangle imports it.",
  )
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(spacing.space8),
    horizontalAlignment = Alignment.Start,
  ) {
    steps.forEachIndexed { index, step ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
      ) {
        Box(
          modifier = Modifier.size(20.dp).background(
            DesignColors.ContrastTheme.ContrastSecondary.tone3,
            CircleShape,
          ),
          contentAlignment = Alignment.Center,
        ) {
          TangleText(
            text = (index + 1).toString(),
            style = TangleDesignSystem.typography.labelSmall,
            color = DesignColors.DarkTheme.DarkSecondary.tone2,
          )
        }
        // weight(1f) gives the step text the row width left after the 20dp number badge, so long
        // steps wrap instead of pushing past the edge.
        TangleText(
          text = step,
          modifier = Modifier.weight(1f),
          style = TangleDesignSystem.typography.body,
          color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
      }
    }
    // This button opens the TuneMyMusic page through BrowserLauncher and does not touch any
    // callback or model state.
    TangleButton(
      text = "Open TuneMyMusic export",
      onClick = { BrowserLauncher.open("https://www.tunemymusic.com/transfer/spotify-to-file") },
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Link,
      tone = TangleButtonTone.Brand,
      leadingIcon = null,
      trailingIcon = AppIcons.arrowSquareOut,
    )
  }
}

/**
 * The supported heading is always drawn, even for an empty supported list. The divider and the
 * "Not supported" heading appear only when unsupported has at least one entry.
 */
@Composable
fun CompactCapabilityCard(
  supported: List<SourceContractCapability>,
  unsupported: List<SourceContractCapability>,
) {
  val spacing = TangleDesignSystem.spacing
  val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5, shape)
      .border(
        TangleDesignSystem.strokes.thin,
        DesignColors.AccentTheme.AccentPrimary.instance.tone3,
        shape,
      )
      .padding(horizontal = spacing.space16, vertical = spacing.space12),
    verticalArrangement = Arrangement.spacedBy(spacing.space8),
    horizontalAlignment = Alignment.Start,
  ) {
    CompactCapabilityHeading("What Tangle supports")
    supported.forEach { CompactCapabilityRow(it.label, supported = true) }
    if (unsupported.isNotEmpty()) {
      // The divider is a thin box in the border colour, with vertical padding that adds space
      // above and below the rule.
      Box(
        modifier = Modifier
          .padding(vertical = spacing.space4)
          .fillMaxWidth()
          .height(TangleDesignSystem.strokes.thin)
          .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3),
      )
      CompactCapabilityHeading("Not supported")
      unsupported.forEach { CompactCapabilityRow(it.label, supported = false) }
    }
  }
}

@Composable
private fun CompactCapabilityHeading(text: String) {
  // Uppercasing with Locale.ROOT keeps the headings the same on every device, so a locale such as
  // Turkish cannot change how the letter i is cased.
  TangleText(
    text = text.uppercase(Locale.ROOT),
    style = TangleDesignSystem.typography.labelSmall,
    color = DesignColors.DarkTheme.DarkPrimary.instance.tone8,
  )
}

@Composable
private fun CompactCapabilityRow(label: String, supported: Boolean) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
    verticalAlignment = Alignment.Top,
  ) {
    // The icon's contentDescription states each row's status out loud, so it is not shown by icon
    // and colour alone.
    TangleIcon(
      icon = if (supported) AppIcons.check else AppIcons.close,
      contentDescription = if (supported) "Supported" else "Not supported",
      modifier = Modifier.padding(top = 2.dp),
      size = TangleIconSize.Icon16,
      tint = if (supported) DesignColors.LightTheme.LightTertiary.instance.tone1 else DesignColors.LightTheme.LightPrimary.instance.tone6,
    )
    TangleText(
      text = label,
      style = if (supported) TangleDesignSystem.typography.bodyStrong else TangleDesignSystem.typography.body,
      color = if (supported) DesignColors.DarkTheme.DarkPrimary.instance.tone1 else DesignColors.DarkTheme.DarkPrimary.instance.tone6,
    )
  }
}

@Composable
private fun CompactSourceAction(
  model: SourceContractUiModel,
  callbacks: SourceContractCallbacks,
  compact: SourceContractCompactContent,
) {
  val spacing = TangleDesignSystem.spacing
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = spacing.space8),
    verticalArrangement = Arrangement.spacedBy(spacing.space6),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // While the browser sign-in is pending, a cancel control takes the place of the action button
    // and the helper caption is not shown. Each label uses the model's text when it is set and
    // compact.actionLabel otherwise.
    if (model.oauthWaitingForBrowser) {
      SettingsOAuthWaitingCancelButton(
        waitingLabel = model.oauthWaitingLabel ?: compact.actionLabel,
        onCancel = callbacks.onCancelOAuth,
        modifier = Modifier.fillMaxWidth(),
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Filled,
        tone = TangleButtonTone.Brand,
        trailingIcon = if (compact.actionOpensBrowser) AppIcons.arrowSquareOut else null,
        compactLabel = model.actionLabel ?: compact.actionLabel,
        onCompactCancel = callbacks.onSourceAction,
      )
    } else {
      // For Bandcamp the button also needs a non-blank username. A username of "  " keeps it
      // disabled even when sourceActionEnabled is true; other sources depend only on
      // sourceActionEnabled.
      TangleButton(
        text = model.actionLabel ?: compact.actionLabel,
        onClick = callbacks.onSourceAction,
        modifier = Modifier.fillMaxWidth(),
        size = TangleButtonSize.Medium,
        appearance = if (model.actionDone) TangleButtonAppearance.Tonal else TangleButtonAppearance.Filled,
        tone = if (model.actionDone) TangleButtonTone.Neutral else TangleButtonTone.Brand,
        leadingIcon = if (model.actionDone) AppIcons.check else null,
        trailingIcon = AppIcons.arrowSquareOut.takeIf { compact.actionOpensBrowser },
        enabled = model.sourceActionEnabled && (model.source != SourceContractSource.Bandcamp || model.bandcampUsername.isNotBlank()),
        loading = model.bandcampActionLoading,
      )
      // The helper caption appears only when actionHelperText is non-null, below the button.
      compact.actionHelperText?.let { helper ->
        TangleText(
          text = helper,
          style = TangleDesignSystem.typography.caption,
          color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
      }
    }
  }
}

/**
 * This repeats the button's Bandcamp enabled rule and adds a not-loading check, because the
 * keyboard action has no loading state to block a second tap. The source is not checked, since its
 * only caller is the Bandcamp username field.
 */
private fun triggerConnect(model: SourceContractUiModel, callbacks: SourceContractCallbacks) {
  if (model.sourceActionEnabled && !model.bandcampActionLoading && model.bandcampUsername.isNotBlank()) callbacks.onSourceAction()
}
