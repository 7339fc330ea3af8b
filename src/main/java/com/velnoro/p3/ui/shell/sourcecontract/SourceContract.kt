/*
 * Renders the empty-state panel for one music source: a connection graphic, a heading, the
 * capabilities the source does and does not support, any source-specific guide or controls, and
 * the connect or import action. SourceContract chooses the layout from ShellChromeLocals. Compact
 * chrome passes a precomputed SourceContractCompactContent from buildCardState to
 * CompactSourceContract. Every other chrome builds the wide column here. describeSource is the
 * per-source table of heading text, action label, brand color and capability lists, and both
 * layouts read from it. Apart from a remembered text measurer and path truncation, the composables
 * keep no state: user input and actions go out through callbacks, and all displayed values come in
 * through the model. The file also provides the Rekordbox location bar, the Bandcamp username
 * field, the iTunes export guide and a SourceKind to SourceContractSource mapping.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.velnoro.app.BrowserLauncher
import com.velnoro.app.ui.shell.settings.SettingsOAuthWaitingCancelButton
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.colorSourceOf
import com.velnoro.music.ui.designsystem.icons.colorsForSource
import com.velnoro.p3.platform.files.normalizePath
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors as ColorTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.support.truncateWithMeasurer

/**
 * Supplies no-op lambdas for the three handlers passed by name; any other handler keeps what
 * SourceContractCallbacks declares for it.
 */
private val previewState = SourceContractCallbacks(onSourceAction = {}, onBandcampUsernameChange = {}, onChangeRekordboxLocation = {})

/** Label for the primary iTunes action: import when an export path is known, otherwise open Music. */
fun importButtonLabel(model: ITunesExportUiModel): String =
    if (model.path != null) "Import iTunes" else "Open Music"

/** Label for the manual file-pick link, worded by whether an export path is known. */
fun chooseFileLabel(model: ITunesExportUiModel): String =
    if (model.path != null) "Choose a different file" else "Saved it somewhere else? Choose the file"

/**
 * Entry point for one source's empty state. The wide layout stacks two blocks 48 spacing units
 * apart. The first holds the header, the capability list, the guides and the controls. The second
 * holds the shared action button, but only for sources other than Bandcamp. Which parts appear
 * depends on model.source together with showCapabilities, showAction, itunesExport,
 * bandcampSubsonic and oauthWaitingForBrowser.
 */
@Composable
fun SourceContract(
    model: SourceContractUiModel,
    callbacks: SourceContractCallbacks,
    modifier: Modifier = Modifier,
) {
    val tokens = TangleDesignSystem.spacing
    // Resolved on every composition; describeSource only builds constant values, so nothing here
    // is remembered.
    val descriptor = describeSource(model.source)
    // The Bandcamp two-method data counts only when the source really is Bandcamp. For example, an
    // ITunes model that still carries bandcampSubsonic gets null here, so its subtitle, capability
    // list and controls stay as usual.
    val bandcampSubsonic = if (model.source == SourceContractSource.Bandcamp) model.bandcampSubsonic else null
    // Compact chrome returns early, so none of the wide layout below is composed. The card
    // content, including its subtitle and hint, comes entirely from buildCardState.
    if (ShellChromeLocals.current == ShellChrome.Compact) {
        CompactSourceContract(model, callbacks, buildCardState(descriptor, model), modifier)
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = tokens.space120),
        verticalArrangement = Arrangement.spacedBy(tokens.space48),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(tokens.space24),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The subtitle appears only in the Bandcamp two-method view; every other case passes
            // null and the header shows no subtitle line.
            SourceEmptyStateHeader(descriptor, model.headingPrefix, model.headingSourceName, subtitle = if (bandcampSubsonic != null) "Two ways to connect. Use one or both with the same Bandcamp account." else null)
            // Capabilities show only when the model asks for them and the Bandcamp two-method view
            // is off. In that view the descriptor's Bandcamp lists, which come from the
            // public-profile method, are not shown here.
            if (model.showCapabilities && bandcampSubsonic == null) {
                SourceContractCapabilities(
                    supported = descriptor.supportedCapabilities,
                    unsupported = descriptor.unsupportedCapabilities,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // How-to guides sit right under the header, above the source-specific controls.
            if (model.source == SourceContractSource.SpotifyCsv) {
                // The CSV guide has no model input; it is always shown for SpotifyCsv, and its
                // link opens an external page directly.
                SpotifyCsvHowTo()
            }
            // Both conditions are required. An ITunes model with a null itunesExport gets neither
            // the export instructions nor the choose-file link, and an export model on another
            // source is ignored.
            if (model.itunesExport != null && model.source == SourceContractSource.ITunes) {
                ITunesExportHowTo(model.itunesExport, callbacks.onChooseITunesExport)
            }
            // Only Bandcamp and Rekordbox have inline controls. Every other source relies on the
            // shared action button further down, or shows nothing extra.
            when (model.source) {
                SourceContractSource.Bandcamp -> {
                    if (bandcampSubsonic != null) {
                        // With two connect methods, BandcampConnectMethods receives the full model
                        // and callbacks, so it handles its own actions; compact = false selects
                        // the wide variant.
                        BandcampConnectMethods(model, bandcampSubsonic, callbacks, compact = false)
                    } else {
                        // The single-method path folds the import action into the username field.
                        // showAction is passed so the field can drop its button, which is why the
                        // shared button below skips Bandcamp.
                        BandcampSourceAction(
                            username = model.bandcampUsername,
                            errorText = model.bandcampErrorText,
                            enabled = model.sourceActionEnabled,
                            loading = model.bandcampActionLoading,
                            label = model.actionLabel,
                            showAction = model.showAction,
                            onUsernameChange = callbacks.onBandcampUsernameChange,
                            onAction = callbacks.onSourceAction,
                        )
                    }
                }
                SourceContractSource.Rekordbox -> {
                    // The Change button is enabled from rekordboxChangeLocationEnabled, which is
                    // separate from sourceActionEnabled, so the shared button and the location
                    // button can be enabled independently.
                    RekordboxSourceContent(model.rekordboxLibraryPath, model.rekordboxErrorText, callbacks.onChangeRekordboxLocation, model.rekordboxChangeLocationEnabled)
                }
                else -> Unit
            }
        }
        // Even when showAction is true, Bandcamp gets nothing here because its action already sits
        // inside its own controls.
        if (model.showAction) {
            // Non-Bandcamp sources only; Bandcamp shows its action within its own controls above.
            if (model.source != SourceContractSource.Bandcamp) {
                // While an OAuth browser round trip is pending, a cancel control replaces the
                // normal button. Its waiting label falls back to the descriptor's action label,
                // for example "Connect Tidal", when the model gives none.
                if (model.oauthWaitingForBrowser) {
                    SettingsOAuthWaitingCancelButton(
                        waitingLabel = model.oauthWaitingLabel ?: descriptor.actionLabel,
                        onCancel = callbacks.onCancelOAuth,
                        size = TangleButtonSize.Medium,
                        appearance = TangleButtonAppearance.Filled,
                        tone = TangleButtonTone.Brand,
                    )
                } else {
                    // actionDone turns the button into a tonal, neutral button with a check icon;
                    // otherwise it is a filled brand button. A model label such as "Reconnect"
                    // overrides the descriptor label. The trailing icon comes from sourceIcon, so
                    // sources that stay inside the app show none.
                    TangleButton(
                        label = model.actionLabel ?: descriptor.actionLabel,
                        onClick = callbacks.onSourceAction,
                        size = TangleButtonSize.Medium,
                        appearance = if (model.actionDone) TangleButtonAppearance.Tonal else TangleButtonAppearance.Filled,
                        tone = if (model.actionDone) TangleButtonTone.Neutral else TangleButtonTone.Brand,
                        leadingIcon = if (model.actionDone) AppIcons.check else null,
                        trailingIcon = sourceIcon(model.source),
                        enabled = model.sourceActionEnabled,
                    )
                }
            }
        }
    }
}

/**
 * Returns the external-link icon for every source not named in the first two branches, so it is
 * non-null for the account-based services and for Bandcamp. buildCardState also treats a non-null
 * result as the sign that the action's connect hint applies, and excludes Bandcamp from that
 * itself.
 */
internal fun sourceIcon(source: SourceContractSource): ImageVector? = when (source) {
    SourceContractSource.SpotifyCsv, SourceContractSource.ITunes, SourceContractSource.Files -> null
    SourceContractSource.Rekordbox -> null
    else -> AppIcons.arrowSquareOut
}

/**
 * Header of the wide layout. SpotifyCsv is handled specially: the visible name is always
 * "Spotify", whatever headingSourceName says, a "CSV" badge follows it, and screen readers hear
 * the prefix joined to "Spotify(csv)". For example, "Import from " gives "Import from
 * Spotify(csv)".
 */
@Composable
private fun SourceEmptyStateHeader(
    descriptor: SourceEmptyStateContent,
    headingPrefix: String?,
    headingSourceName: String?,
    subtitle: String? = null,
) {
    val tokens = TangleDesignSystem.spacing
    val type = TangleDesignSystem.typography
    // Prefixes are concatenated straight onto the name, so descriptor prefixes end in a space; a
    // model override needs its own trailing space.
    val prefix = headingPrefix ?: descriptor.headingPrefix
    val targetName = if (descriptor.sourceKind == SourceKind.SpotifyCsv) "Spotify" else (headingSourceName ?: descriptor.sourceName)
    val tagLabel = if (descriptor.sourceKind == SourceKind.SpotifyCsv) "CSV" else null
    val contentDescription = if (descriptor.sourceKind == SourceKind.SpotifyCsv) "${prefix}Spotify(csv)" else "${prefix}${targetName}"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SourceConnectionVisual(sourceKind = descriptor.sourceKind, primary = descriptor.sourcePrimary)
        // The heading role and combined description sit on the Row, so assistive technology treats
        // title and badge as one heading labeled with the string built above.
        Row(
            modifier = Modifier
                .semantics {
                    heading()
                    this.contentDescription = contentDescription
                },
            horizontalArrangement = Arrangement.spacedBy(tokens.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long title shrink and wrap to leave room for the
            // badge, without stretching a short title across the row.
            TangleText(
                text = buildAnnotatedTitle(descriptor, prefix, targetName),
                modifier = Modifier.weight(1f, fill = false),
                style = type.uiXxlBold.copy(textAlign = TextAlign.Center),
            )
            if (tagLabel != null) {
                TangleBadge(text = tagLabel, size = TangleBadgeSize.Medium)
            }
        }
        if (subtitle != null) {
            TangleText(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(),
                style = type.uiSmRegular.copy(textAlign = TextAlign.Center),
                color = ColorTokens.Dark.Primary.tone4,
            )
        }
    }
}

/** Connection flow Tangle -> sync -> source, joined by dashed lines. */
@Composable
private fun SourceConnectionVisual(sourceKind: SourceKind, primary: Color) {
    // Connector canvases are as tall as a source icon plus one spacing step. The line is drawn at
    // their vertical middle, which the Row's centered alignment lines up with the tiles and the
    // sync badge.
    val connectorHeight = SizeTokens.IconSizes.size48 + TangleDesignSystem.spacing.space16
    // The SourceKind.Tangle side uses a fixed accent color and the source side uses the source's
    // brand color. SyncIndicator's gradient runs between the same two colors, so the graphic
    // shifts from one to the other left to right.
    val tangle = ColorTokens.AccentTheme.AccentSecondary.tone3
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        SourceIdentityTile(sourceKind = SourceKind.Tangle, color = tangle)
        DashedConnectionLine(color = tangle, height = connectorHeight)
        SyncIndicator(color = primary)
        DashedConnectionLine(color = primary, height = connectorHeight)
        SourceIdentityTile(sourceKind = sourceKind, color = primary)
    }
}

/**
 * Draws one branded source icon inside a thin rounded outline in the given color. The icon has no
 * content description, so the graphic adds nothing for screen readers; the heading carries the
 * meaning.
 */
@Composable
private fun SourceIdentityTile(sourceKind: SourceKind, color: Color) {
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    Box(
        modifier = Modifier
            .border(TangleDesignSystem.strokes.thin, color, shape)
            .padding(TangleDesignSystem.spacing.space8),
        contentAlignment = Alignment.Center,
    ) {
        TangleSourceIcon(
            kind = sourceKind,
            modifier = Modifier.size(SizeTokens.IconSizes.size48),
            appearance = TangleSourceIconAppearance.Branded,
            contentDescription = null,
        )
    }
}

/**
 * Draws a horizontal dashed line across a canvas one 32-size icon wide. Dash and gap are both
 * twice the stroke width; a 1 px stroke gives 2 px dashes and 2 px gaps. Butt caps keep each dash
 * exactly that long rather than extending it past its ends.
 */
@Composable
private fun DashedConnectionLine(color: Color, height: Dp) {
    val thickness = TangleDesignSystem.strokes.thin
    Canvas(modifier = Modifier.width(SizeTokens.IconSizes.size32).height(height)) {
        val stroke = thickness.toPx()
        val centerY = size.height / 2f
        drawLine(
            color = color,
            start = Offset(0f, centerY),
            end = Offset(size.width, centerY),
            strokeWidth = stroke,
            cap = StrokeCap.Butt,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke * 2f, stroke * 2f)),
        )
    }
}

/**
 * Draws a round outline behind a sync icon. The box is given one size for both sides, so it is
 * square. The outline is inset by half the stroke so the stroke is not clipped at the edges. Its
 * corner radius is half of (the smaller side minus the stroke), which turns the square into a
 * circle: a 40 px box with a 2 px stroke draws a 38 by 38 rect at (1, 1) with radius 19.
 */
@Composable
private fun SyncIndicator(color: Color) {
    val thickness = TangleDesignSystem.strokes.thin
    Box(
        modifier = Modifier
            .size(SizeTokens.IconSizes.size24 + TangleDesignSystem.spacing.space16)
            .drawBehind {
                val stroke = thickness.toPx()
                val diameter = minOf(size.width, size.height) - stroke
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        listOf(ColorTokens.AccentTheme.AccentSecondary.tone3, color),
                    ),
                    topLeft = Offset(stroke / 2f, stroke / 2f),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = CornerRadius(diameter / 2f),
                    style = Stroke(width = stroke),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative and has no content description, matching the tiles beside it.
        TangleIcon(
            icon = AppIcons.arrowsClockwise,
            contentDescription = null,
            size = TangleIconSize.Icon24,
            tint = ColorTokens.Light.Primary.tone1,
        )
    }
}

/**
 * Builds a two-color title: the prefix in the primary dark tone, then the name in the source's
 * brand color. Null arguments fall back to the descriptor. Both callers pass already resolved
 * values, so in practice the fallback is not reached from this file.
 */
private fun buildAnnotatedTitle(
    descriptor: SourceEmptyStateContent,
    headingPrefix: String?,
    headingSourceName: String?,
): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = ColorTokens.Dark.Primary.tone1)) { append(headingPrefix ?: descriptor.headingPrefix) }
    withStyle(SpanStyle(color = descriptor.sourcePrimary)) { append(headingSourceName ?: descriptor.sourceName) }
}

/**
 * The when has no else branch, so it compiles only while every SourceContractSource case has a
 * branch; a new source must get its heading, label and capability lists here. Each branch goes
 * through emptyStateContent, so the brand color always comes from the icon palette for the given
 * SourceKind.
 */
fun describeSource(source: SourceContractSource): SourceEmptyStateContent = when (source) {
    // Bandcamp's capability lists are shared with BandcampImportMethods' public-profile method
    // rather than written out here. The wide layout hides them in the two-method view.
    SourceContractSource.Bandcamp -> emptyStateContent(
        sourceKind = SourceKind.Bandcamp,
        headingPrefix = "Import your ",
        sourceName = "Bandcamp",
        actionLabel = "Import",
        supportedCapabilities = BandcampImportMethods.publicProfileSupported,
        unsupportedCapabilities = BandcampImportMethods.publicProfileUnsupported,
    )
    SourceContractSource.Rekordbox -> emptyStateContent(
        sourceKind = SourceKind.Rekordbox,
        headingPrefix = "Connect your ",
        sourceName = "Rekordbox",
        actionLabel = "Connect Rekordbox",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists, MyTags and folders"),
            SourceContractCapability(AppIcons.notePencil, "Reorder and rename"),
            SourceContractCapability(AppIcons.database, "Collection (your full library)"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.folder, "Create, rename and delete folders"),
        ),
    )
    // The name here is plain "Spotify". The header and buildCardState force the same name for
    // SpotifyCsv and add the CSV marking themselves.
    SourceContractSource.SpotifyCsv -> emptyStateContent(
        sourceKind = SourceKind.SpotifyCsv,
        headingPrefix = "Import from ",
        sourceName = "Spotify",
        actionLabel = "Choose CSV file",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.heart, "Liked Songs"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.arrowsClockwise, "Syncing (one-time import only)"),
            SourceContractCapability(AppIcons.notePencil, "Create, rename or reorder playlists"),
        ),
    )
    // Used only when itunesExport is null or the export guide is not shown. With the guide,
    // importButtonLabel and chooseFileLabel supply the iTunes wording instead.
    SourceContractSource.ITunes -> emptyStateContent(
        sourceKind = SourceKind.ITunes,
        headingPrefix = "Import your ",
        sourceName = "iTunes",
        actionLabel = "Connect iTunes",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Local Music / iTunes library"),
            SourceContractCapability(AppIcons.playlist, "Playlists with file-backed tracks"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way sync (import only)"),
            SourceContractCapability(AppIcons.eye, "Apple Music streaming catalog"),
        ),
    )
    // The compact card replaces this action label with "Import folder". The wide layout uses
    // "Import files" unless the model sets actionLabel.
    SourceContractSource.Files -> emptyStateContent(
        sourceKind = SourceKind.Files,
        headingPrefix = "Import your ",
        sourceName = "Files",
        actionLabel = "Import files",
        supportedCapabilities = listOf(SourceContractCapability(AppIcons.folder, "Folders and external storage")),
        unsupportedCapabilities = listOf(SourceContractCapability(AppIcons.arrowsClockwise, "Two-way sync (import only)")),
    )
    SourceContractSource.AppleMusic -> emptyStateContent(
        sourceKind = SourceKind.AppleMusic,
        headingPrefix = "Connect your ",
        sourceName = "Apple Music",
        actionLabel = "Connect Apple Music",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.heart, "Favorite Songs"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing (add tracks)"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.notePencil, "Delete, rename, or reorder playlists"),
            SourceContractCapability(AppIcons.playlist, "Remove tracks from playlists"),
        ),
    )
    SourceContractSource.Discogs -> emptyStateContent(
        sourceKind = SourceKind.Discogs,
        headingPrefix = "Connect your ",
        sourceName = "Discogs",
        actionLabel = "Connect Discogs",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Lists and folders"),
            SourceContractCapability(AppIcons.heart, "Wantlist and Collection"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.vinylRecord, "Works with full releases, not individual tracks"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing (import only)"),
        ),
    )
    // SourceKind.Soundcloud is spelled differently from SourceContractSource.SoundCloud;
    // toContractSource maps between the two.
    SourceContractSource.SoundCloud -> emptyStateContent(
        sourceKind = SourceKind.Soundcloud,
        headingPrefix = "Connect your ",
        sourceName = "SoundCloud",
        actionLabel = "Connect SoundCloud",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.notePencil, "Rename playlists"),
            SourceContractCapability(AppIcons.heart, "Likes"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Reorder playlists"),
        ),
    )
    SourceContractSource.Spotify -> emptyStateContent(
        sourceKind = SourceKind.Spotify,
        headingPrefix = "Connect your ",
        sourceName = "Spotify",
        actionLabel = "Connect Spotify",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.notePencil, "Create, reorder and rename playlists"),
            SourceContractCapability(AppIcons.heart, "Liked songs"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlist folders"),
        ),
    )
    SourceContractSource.Tidal -> emptyStateContent(
        sourceKind = SourceKind.Tidal,
        headingPrefix = "Connect your ",
        sourceName = "Tidal",
        actionLabel = "Connect Tidal",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.heart, "Favorites"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Reorder and rename playlists"),
        ),
    )
    // SourceKind.YouTube is the icon kind for this source; toContractSource maps it back to
    // YouTubeMusic.
    SourceContractSource.YouTubeMusic -> emptyStateContent(
        sourceKind = SourceKind.YouTube,
        headingPrefix = "Connect your ",
        sourceName = "YouTube Music",
        actionLabel = "Connect YouTube Music",
        supportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Playlists"),
            SourceContractCapability(AppIcons.notePencil, "Rename playlists"),
            SourceContractCapability(AppIcons.heart, "Liked songs"),
            SourceContractCapability(AppIcons.arrowsClockwise, "Two-way syncing"),
        ),
        unsupportedCapabilities = listOf(
            SourceContractCapability(AppIcons.playlist, "Reorder playlists"),
        ),
    )
}

/** Builds the empty-state content, taking the source's primary color from its icon colors. */
private fun emptyStateContent(
    sourceKind: SourceKind,
    headingPrefix: String,
    sourceName: String,
    actionLabel: String,
    supportedCapabilities: List<SourceContractCapability>,
    unsupportedCapabilities: List<SourceContractCapability>,
): SourceEmptyStateContent = SourceEmptyStateContent(
    sourceKind = sourceKind,
    headingPrefix = headingPrefix,
    sourceName = sourceName,
    actionLabel = actionLabel,
    sourcePrimary = colorsForSource(colorSourceOf(sourceKind)).primary,
    supportedCapabilities = supportedCapabilities,
    unsupportedCapabilities = unsupportedCapabilities,
)

/**
 * Resolves everything the compact card needs into one value, so CompactSourceContract does no
 * per-source branching for these fields. Heading prefix and name follow the same rules as the wide
 * header, including the forced "Spotify" for SpotifyCsv. The connect hint only affects sources
 * whose action shows the external icon.
 */
private fun buildCardState(
    descriptor: SourceEmptyStateContent,
    model: SourceContractUiModel,
): SourceContractCompactContent {
    val headingPrefix = model.headingPrefix ?: descriptor.headingPrefix
    val headingSourceName = if (descriptor.sourceKind == SourceKind.SpotifyCsv) {
        "Spotify"
    } else model.headingSourceName ?: descriptor.sourceName
    // The connect hint only applies to non-Bandcamp sources whose action shows an icon.
    val showActionIcon = sourceIcon(model.source) != null && model.source != SourceContractSource.Bandcamp
    // Computed for every source, but only read when showActionIcon is true; otherwise
    // actionOpensBrowser is false and actionHelperText is null.
    val connectHint = hintFor(headingSourceName, model.connectSurface)
    val bandcampSubsonicPresent = model.source == SourceContractSource.Bandcamp && model.bandcampSubsonic != null
    return SourceContractCompactContent(
        sourceKind = descriptor.sourceKind,
        sourcePrimary = descriptor.sourcePrimary,
        heading = buildAnnotatedTitle(descriptor, headingPrefix, headingSourceName),
        accessibleHeading = if (descriptor.sourceKind == SourceKind.SpotifyCsv) "${headingPrefix}Spotify(csv)" else "$headingPrefix$headingSourceName",
        sourceName = headingSourceName,
        subtitle = when {
            // Branches are tried in order and the first match wins. The two-method Bandcamp case
            // must stay above plain Bandcamp, or it would get the single-profile subtitle.
            bandcampSubsonicPresent -> "Two ways to connect. Use one or both with the same Bandcamp account."
            model.source == SourceContractSource.Bandcamp -> "Tangle reads your public collection and wishlist."
            model.source == SourceContractSource.SpotifyCsv -> "One-time import from a CSV file."
            model.source == SourceContractSource.Rekordbox -> null
            model.source == SourceContractSource.ITunes -> null
            model.source == SourceContractSource.Files -> "Tangle imports the music in a folder on this device."
            // A source reaches this branch only if no earlier line named it, so only the
            // account-based services can get here. A system prompt gets no subtitle, and anything
            // else gets the sign-in note, for example "You’ll sign in on Tidal, then come back
            // here."
            model.connectSurface == SourceConnectSurface.SystemPrompt -> null
            else -> "You’ll sign in on $headingSourceName, then come back here."
        },
        actionLabel = if (model.source == SourceContractSource.Files) "Import folder" else descriptor.actionLabel,
        actionOpensBrowser = showActionIcon && connectHint.opensBrowser,
        actionHelperText = if (showActionIcon) connectHint.helperText else null,
        supported = descriptor.supportedCapabilities,
        unsupported = descriptor.unsupportedCapabilities,
    )
}

/** TuneMyMusic export tool — lets users convert their Spotify library to CSV and import it here. */
@Composable
private fun SpotifyCsvHowTo() {
    // Explanation text followed by a link-style button; both are centered to match the header
    // above them.
    val tokens = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TangleText(
            text = "Bring your Spotify library into Tangle. Use TuneMyMusic to export your playlists and liked songs as a CSV, then import the file here.",
            modifier = Modifier.fillMaxWidth(),
            style = TangleDesignSystem.typography.uiSmRegular.copy(textAlign = TextAlign.Center),
            color = ColorTokens.Dark.Primary.tone4,
        )
        // Opens a fixed external page through BrowserLauncher directly, not through a callback, so
        // the host screen is not told about the tap.
        TangleButton(
            label = "Open TuneMyMusic export",
            onClick = { BrowserLauncher.open("https://www.tunemymusic.com/transfer/spotify-to-file") },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = AppIcons.arrowSquareOut,
        )
    }
}

/** Apple Music XML export instructions plus the detected-or-choose import row. */
@Composable
private fun ITunesExportHowTo(model: ITunesExportUiModel, onChooseFile: () -> Unit) {
    // Shows the export instructions, a "Found" row when a path is known, then a choose-file link
    // whose wording also depends on that path. The link is always shown, so the user can pick a
    // file either way.
    val tokens = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TangleText(
            text = "In the Music app, choose File → Library → Export Library…, and save Library.xml in your Music folder.",
            modifier = Modifier.fillMaxWidth(),
            style = TangleDesignSystem.typography.uiSmRegular.copy(textAlign = TextAlign.Center),
            color = ColorTokens.Dark.Primary.tone4,
        )
        // The Found row appears only for a non-null path; with no path, the choose link's label
        // invites the user to locate the file instead.
        model.path?.let { ITunesExportFound(it) }
        TangleButton(
            label = chooseFileLabel(model),
            onClick = onChooseFile,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
        )
        // Passes centered = false, so this note is start-aligned even though the column around it
        // centers its other children.
        ITunesWebsiteVersionNote(modifier = Modifier.padding(top = tokens.space8), centered = false)
    }
}

/** Steers iTunes users to the website build, which keeps the library in sync instead of importing. */
@Composable
fun ITunesWebsiteVersionNote(modifier: Modifier = Modifier, centered: Boolean = true) {
    val tokens = TangleDesignSystem.spacing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.space4),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        TangleText(
            text = "Tangle from our website keeps iTunes in sync without exporting. Your library comes with you when you switch.",
            modifier = Modifier.fillMaxWidth(),
            style = TangleDesignSystem.typography.uiSmRegular.copy(textAlign = if (centered) TextAlign.Center else TextAlign.Start),
            color = ColorTokens.Dark.Primary.tone4,
        )
        TangleButton(
            label = "Get Tangle from our website",
            onClick = { BrowserLauncher.open("https://www.musicapp.example/download/") },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
        )
    }
}

/**
 * One-line confirmation of the detected export file, shown through normalizePath. The polite live
 * region lets screen readers announce it when it appears without interrupting other speech.
 */
@Composable
private fun ITunesExportFound(path: String) {
    val type = TangleDesignSystem.typography
    Row(
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            icon = AppIcons.check,
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = ColorTokens.LightTheme.LightTertiary.tone1,
        )
        // fill = false with a single line and ellipsis lets a long path take only the space left
        // after the icon and cut off at the end, without pushing the icon out of view.
        TangleText(
            text = "Found ${normalizePath(path)}",
            modifier = Modifier.weight(1f, fill = false),
            style = type.uiSmRegular,
            color = ColorTokens.Dark.Primary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Current Rekordbox library location with an enabled-guarded Change action. */
@Composable
fun RekordboxLibraryLocationBar(
    path: String,
    onChange: () -> Unit,
    modifier: Modifier = Modifier,
    errorText: String? = null,
    enabled: Boolean = true,
) {
    // Shows a label, a folder icon with the path cut to fit the width, an optional error line, and
    // a Change button that the caller can disable. The full path stays available to screen readers
    // even when the visible text is shortened.
    val tokens = TangleDesignSystem.spacing
    val type = TangleDesignSystem.typography
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    val pathStyle = type.uiSmRegular
    // Remembered once for the composition and reused for each truncation measurement below.
    val measurer = rememberTextMeasurer()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorTokens.Contrast.Primary.tone5, shape)
            .padding(horizontal = tokens.space24, vertical = tokens.space16),
        horizontalArrangement = Arrangement.spacedBy(tokens.space24),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(tokens.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = "Library location",
                style = type.uiXsMedium,
                color = ColorTokens.Dark.Secondary.tone4,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(tokens.space4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleIcon(
                    icon = AppIcons.folder,
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = ColorTokens.Light.Primary.tone1,
                )
                // The box takes the width left after the folder icon. Its semantics carry the
                // whole path, so assistive technology reads the full location even when the
                // visible text is shortened.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = path },
                ) {
                    // Width available to the path text, in pixels, read from the box's incoming
                    // constraints.
                    val budget = constraints.maxWidth
                    // Keyed on path, width and style, so the cut is measured again when the window
                    // resizes or the path changes, and reused when neither has changed.
                    val shown = remember(path, budget, pathStyle) {
                        truncateWithMeasurer(path, budget, measurer, pathStyle)
                    }
                    // The single line with ellipsis still clips anything the measured string does
                    // not fit.
                    TangleText(
                        text = shown,
                        modifier = Modifier.fillMaxWidth(),
                        style = pathStyle,
                        color = ColorTokens.Dark.Primary.tone1,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Error text is marked as an error and as a polite live region, so it is announced
            // when it appears or changes, not only when focused.
            if (errorText != null) {
                TangleText(
                    text = errorText,
                    modifier = Modifier.semantics {
                        error(errorText)
                        liveRegion = LiveRegionMode.Polite
                    },
                    style = type.uiXsRegular,
                    color = ColorTokens.Dark.Tertiary.tone3,
                )
            }
        }
        // The explicit description names the Rekordbox library, so the spoken label says what it
        // changes rather than just "Change location".
        TangleButton(
            label = "Change location",
            onClick = onChange,
            modifier = Modifier.semantics { contentDescription = "Change Rekordbox library location" },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
            enabled = enabled,
        )
    }
}

/**
 * Wraps the location bar in a section with an empty title and no divider. Only the wide layout
 * uses it; the enabled default is overridden there by the model.
 */
@Composable
private fun RekordboxSourceContent(
    path: String,
    errorText: String?,
    onChange: () -> Unit,
    enabled: Boolean = true,
) {
    TangleSection(
        title = "",
        showDivider = false,
        content = {
            RekordboxLibraryLocationBar(
                path = path,
                onChange = onChange,
                errorText = errorText,
                enabled = enabled,
            )
        },
    )
}

/** Bandcamp username field with an optional inline import button. */
@Composable
fun BandcampSourceAction(
    username: String,
    errorText: String?,
    enabled: Boolean,
    loading: Boolean,
    label: String?,
    showAction: Boolean,
    onUsernameChange: (String) -> Unit,
    onAction: () -> Unit,
) {
    // takeIf returns null when showAction is false, so the field is built with no action button.
    // The label falls back to "Import" when none is given.
    val button = TangleButtonConfig(
        label = label ?: "Import",
        onClick = onAction,
        trailingIcon = null,
        enabled = enabled,
        loading = loading,
    ).takeIf { showAction }
    // The clear action sends an empty string through the same onUsernameChange path as typing, so
    // the caller never has to tell a clear apart from an edit.
    TangleInputText(
        value = username,
        onValueChange = onUsernameChange,
        onClear = { onUsernameChange("") },
        placeholder = "username",
        leadingText = TangleLeadingText.LeadingTextLarge("https://bandcamp.com/"),
        label = "Bandcamp username",
        supportingText = errorText,
        isError = errorText != null,
        action = button,
        keyboardOptions = TangleKeyboardOptions.asciiOptions,
        onImeAction = { if (enabled && !loading && username.isNotBlank()) onAction() },
    )
}

/**
 * Maps an icon kind back to its contract source. Two names differ across the types (Soundcloud to
 * SoundCloud, YouTube to YouTubeMusic). Any kind without a branch, such as SourceKind.Tangle used
 * in the connection graphic, returns null, so callers must handle a missing contract.
 */
fun SourceKind.toContractSource(): SourceContractSource? = when (this) {
    SourceKind.AppleMusic -> SourceContractSource.AppleMusic
    SourceKind.Bandcamp -> SourceContractSource.Bandcamp
    SourceKind.Discogs -> SourceContractSource.Discogs
    SourceKind.Files -> SourceContractSource.Files
    SourceKind.Rekordbox -> SourceContractSource.Rekordbox
    SourceKind.Soundcloud -> SourceContractSource.SoundCloud
    SourceKind.Spotify -> SourceContractSource.Spotify
    SourceKind.SpotifyCsv -> SourceContractSource.SpotifyCsv
    SourceKind.Tidal -> SourceContractSource.Tidal
    SourceKind.YouTube -> SourceContractSource.YouTubeMusic
    SourceKind.ITunes -> SourceContractSource.ITunes
    else -> null
}
