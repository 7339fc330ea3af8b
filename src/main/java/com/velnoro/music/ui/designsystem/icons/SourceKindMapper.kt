/*
 * Converts between SourceKind and music server brands, and gives each kind its display label.
 * sourceKindFromName parses a server type name through fromName and maps the resulting brand to a
 * kind. toMusicServerBrand runs the other way, and isMusicServerKind and the icon tables rely on
 * it.
 */
package com.velnoro.music.ui.designsystem.icons

import com.velnoro.p3.platform.opensubsonic.MusicServerBrand
import com.velnoro.p3.platform.opensubsonic.fromName

/**
 * The plain MusicServer has no brand, so it is checked by equality; the three branded kinds pass
 * through toMusicServerBrand.
 */
public fun isMusicServerKind(kind: SourceKind): Boolean =
  kind == SourceKind.MusicServer || kind.toMusicServerBrand() != null

/**
 * SpotifyCsv shares the Spotify label, all four music server kinds read "Music server", and
 * Generic and Overflow both read a lowercase "source".
 */
public fun label(kind: SourceKind): String = when (kind) {
  SourceKind.Spotify -> "Spotify"
  SourceKind.SpotifyCsv -> "Spotify"
  SourceKind.Rekordbox -> "Rekordbox"
  SourceKind.Soundcloud -> "SoundCloud"
  SourceKind.Tidal -> "Tidal"
  SourceKind.YouTube -> "YouTube Music"
  SourceKind.Discogs -> "Discogs"
  SourceKind.Bandcamp -> "Bandcamp"
  SourceKind.AppleMusic -> "Apple Music"
  SourceKind.ITunes -> "iTunes"
  SourceKind.Tangle -> "Tangle"
  SourceKind.Files -> "Files"
  SourceKind.MusicServer,
  SourceKind.MusicServerFunkwhale,
  SourceKind.MusicServerNavidrome,
  SourceKind.MusicServerAmpache -> "Music server"
  SourceKind.Web -> "Web"
  SourceKind.Generic,
  SourceKind.Overflow -> "source"
}

/**
 * When fromName yields no brand, the result is the plain MusicServer kind, so this never returns
 * null.
 */
public fun sourceKindFromName(name: String?): SourceKind =
  fromName(name)?.toSourceKind() ?: SourceKind.MusicServer

/**
 * This is the inverse of toMusicServerBrand for the three brands, so a branded kind sent through
 * both comes back unchanged.
 */
public fun MusicServerBrand.toSourceKind(): SourceKind = when (this) {
  MusicServerBrand.FUNKWHALE -> SourceKind.MusicServerFunkwhale
  MusicServerBrand.NAVIDROME -> SourceKind.MusicServerNavidrome
  MusicServerBrand.AMPACHE -> SourceKind.MusicServerAmpache
}

/**
 * Every kind other than the three branded server kinds gives null, including the plain
 * MusicServer.
 */
public fun SourceKind.toMusicServerBrand(): MusicServerBrand? = when (this) {
  SourceKind.MusicServerFunkwhale -> MusicServerBrand.FUNKWHALE
  SourceKind.MusicServerNavidrome -> MusicServerBrand.NAVIDROME
  SourceKind.MusicServerAmpache -> MusicServerBrand.AMPACHE
  else -> null
}

/** [label] under the name other callers use. */
public fun sourceKindLabel(kind: SourceKind): String = label(kind)

/** The mapping functions above as one object, for callers that reach them through it. */
public object SourceKindMapper {
  public fun label(kind: SourceKind): String = com.velnoro.music.ui.designsystem.icons.label(kind)

  // Gives the same text as label; both members forward to the top-level label.
  public fun platformLabel(kind: SourceKind): String = com.velnoro.music.ui.designsystem.icons.label(kind)

  /** The kind of a music server from its server type name; unknown names are the plain MusicServer. */
  public fun toSourceKind(serverType: String?): SourceKind = sourceKindFromName(serverType)
}
