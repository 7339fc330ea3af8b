/*
 * Resolves the icon shown for a music source kind. sourceIcon returns null for Generic and
 * Overflow and otherwise picks the default or branded table. Both tables map the streaming and
 * import services to bundled drawables. Files, the plain music server and Web get app vectors, and
 * branded music servers get their server's icon. The type aliases, the ImageVector path through
 * SourceIconVectors and the SourceKind.icon extension all lead into this object.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import lanvera.composeapp.generated.resources.*

public object SourceIcons {
  // Generic and Overflow are caught before the appearance check, so they never reach either table;
  // e.g. (Tidal, Branded) goes to brandedIcon and gets the branded tidal drawable.
  public fun sourceIcon(kind: SourceKind, appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Default): SourceIcon? = when (kind) {
    SourceKind.Generic, SourceKind.Overflow -> null
    else -> when (appearance) {
      TangleSourceIconAppearance.Default -> defaultIcon(kind)
      TangleSourceIconAppearance.Branded -> brandedIcon(kind)
    }
  }

  /** [sourceIcon] under the name some callers use. */
  public fun iconFor(kind: SourceKind, appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Default): SourceIcon? =
    sourceIcon(kind, appearance)

  /** The portable vector for [kind], for callers that need an [ImageVector] rather than a [SourceIcon]. */
  public fun icon(kind: SourceKind, appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Default): ImageVector =
    SourceIconVectors.getIcon(kind, appearance)

  // Delegates to IconFactory, so the result is a VectorIcon with no drawable path.
  public fun fromVector(vector: ImageVector): SourceIcon = IconFactory.fromVector(vector)

  // True only for the plain MusicServer kind, the three branded music server kinds and Web. This
  // is separate from whether sourceIcon returns an icon: Files gives false here but gets a folder
  // vector there.
  public fun hasSourceIcon(kind: SourceKind): Boolean = isMusicServerKind(kind) || kind == SourceKind.Web

  // Each service kind is paired with its drawable and the same name as its asset name. The Generic
  // and Overflow branch only keeps the when exhaustive, since sourceIcon filters those kinds out
  // first.
  private fun defaultIcon(kind: SourceKind): SourceIcon? = when (kind) {
    SourceKind.Spotify -> iconFor(Res.drawable.source_icon_redesign_default_spotify, "source_icon_redesign_default_spotify")
    SourceKind.SpotifyCsv -> iconFor(Res.drawable.source_icon_redesign_default_spotifycsv, "source_icon_redesign_default_spotifycsv")
    SourceKind.Rekordbox -> iconFor(Res.drawable.source_icon_redesign_default_rekordbox, "source_icon_redesign_default_rekordbox")
    SourceKind.Soundcloud -> iconFor(Res.drawable.source_icon_redesign_default_soundcloud, "source_icon_redesign_default_soundcloud")
    SourceKind.Tidal -> iconFor(Res.drawable.source_icon_redesign_default_tidal, "source_icon_redesign_default_tidal")
    SourceKind.YouTube -> iconFor(Res.drawable.source_icon_redesign_default_youtube, "source_icon_redesign_default_youtube")
    SourceKind.Discogs -> iconFor(Res.drawable.source_icon_redesign_default_discogs, "source_icon_redesign_default_discogs")
    SourceKind.Bandcamp -> iconFor(Res.drawable.source_icon_redesign_default_bandcamp, "source_icon_redesign_default_bandcamp")
    SourceKind.AppleMusic -> iconFor(Res.drawable.source_icon_redesign_default_applemusic, "source_icon_redesign_default_applemusic")
    SourceKind.ITunes -> iconFor(Res.drawable.source_icon_redesign_default_itunes, "source_icon_redesign_default_itunes")
    SourceKind.Tangle -> iconFor(Res.drawable.source_icon_redesign_default_tangle, "source_icon_redesign_default_tangle")
    // Files, MusicServer and Web use app vectors rather than drawables, so they have no asset
    // path.
    SourceKind.Files -> fromVector(AppIcons.folderFill)
    SourceKind.MusicServer -> fromVector(AppIcons.database)
    // Each of the three branded server kinds takes the vector of its own brand from
    // MusicServerIcons.
    SourceKind.MusicServerFunkwhale, SourceKind.MusicServerNavidrome, SourceKind.MusicServerAmpache -> defaultVectorIcon(kind)
    SourceKind.Web -> fromVector(AppIcons.globe)
    SourceKind.Generic, SourceKind.Overflow -> null
  }

  // Has the same shape as defaultIcon but uses the branded drawables. Files, the music servers and
  // Web get the same vectors in both tables, so only the bundled service drawables differ by
  // appearance.
  private fun brandedIcon(kind: SourceKind): SourceIcon? = when (kind) {
    SourceKind.Spotify -> iconFor(Res.drawable.source_icon_redesign_branded_spotify, "source_icon_redesign_branded_spotify")
    SourceKind.SpotifyCsv -> iconFor(Res.drawable.source_icon_redesign_branded_spotifycsv, "source_icon_redesign_branded_spotifycsv")
    SourceKind.Rekordbox -> iconFor(Res.drawable.source_icon_redesign_branded_rekordbox, "source_icon_redesign_branded_rekordbox")
    SourceKind.Soundcloud -> iconFor(Res.drawable.source_icon_redesign_branded_soundcloud, "source_icon_redesign_branded_soundcloud")
    SourceKind.Tidal -> iconFor(Res.drawable.source_icon_redesign_branded_tidal, "source_icon_redesign_branded_tidal")
    SourceKind.YouTube -> iconFor(Res.drawable.source_icon_redesign_branded_youtube, "source_icon_redesign_branded_youtube")
    SourceKind.Discogs -> iconFor(Res.drawable.source_icon_redesign_branded_discogs, "source_icon_redesign_branded_discogs")
    SourceKind.Bandcamp -> iconFor(Res.drawable.source_icon_redesign_branded_bandcamp, "source_icon_redesign_branded_bandcamp")
    SourceKind.AppleMusic -> iconFor(Res.drawable.source_icon_redesign_branded_applemusic, "source_icon_redesign_branded_applemusic")
    SourceKind.ITunes -> iconFor(Res.drawable.source_icon_redesign_branded_itunes, "source_icon_redesign_branded_itunes")
    SourceKind.Tangle -> iconFor(Res.drawable.source_icon_redesign_branded_tangle, "source_icon_redesign_branded_tangle")
    SourceKind.Files -> fromVector(AppIcons.folderFill)
    SourceKind.MusicServer -> fromVector(AppIcons.database)
    SourceKind.MusicServerFunkwhale, SourceKind.MusicServerNavidrome, SourceKind.MusicServerAmpache -> defaultVectorIcon(kind)
    SourceKind.Web -> fromVector(AppIcons.globe)
    SourceKind.Generic, SourceKind.Overflow -> null
  }

  // requireNotNull throws IllegalArgumentException for a kind with no brand. Only Funkwhale,
  // Navidrome and Ampache may be passed, and both tables keep to that.
  private fun defaultVectorIcon(kind: SourceKind): SourceIcon =
    fromVector(MusicServerIcons.iconFor(requireNotNull(kind.toMusicServerBrand())))
}

/** [SourceIcons] under the names other callers use. */
typealias SourceIconFactory = SourceIcons
typealias SourceIconRegistry = SourceIcons

/** The portable vector of this kind ([SourceIcons.icon]), for callers that read it from the kind. */
public fun SourceKind.icon(appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Default): ImageVector =
  SourceIcons.icon(this, appearance)
