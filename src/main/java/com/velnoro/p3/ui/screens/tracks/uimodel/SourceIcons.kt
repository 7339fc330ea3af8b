package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceIconFactory
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance

/** The source marks of the tracks screens. */
object SourceIcons {
    /** The row's source mark for a [Source], or null for a source type without one. */
    fun iconFor(source: Source): SourceIcon? = iconForType(source.type)

    /** Binds each [SourceType] to its brand mark or glyph; null only for a type without a mark. */
    fun iconForType(type: SourceType): SourceIcon? = when (type) {
        // requireNotNull throws if the factory has no mark for the kind, so a missing brand asset
        // fails at render, not as a blank icon.
        SourceType.Rekordbox -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
        SourceType.Spotify -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Spotify, TangleSourceIconAppearance.Default))
        SourceType.SpotifyCsv -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.SpotifyCsv, TangleSourceIconAppearance.Default))
        SourceType.Soundcloud -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Soundcloud, TangleSourceIconAppearance.Default))
        SourceType.YouTube -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.YouTube, TangleSourceIconAppearance.Default))
        SourceType.Bandcamp -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Bandcamp, TangleSourceIconAppearance.Default))
        SourceType.Tangle -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tangle, TangleSourceIconAppearance.Default))
        // Glyph-based marks.
        SourceType.USB -> SourceIconFactory.fromVector(AppIcons.usbFill())
        SourceType.ExternalHarddrive -> SourceIconFactory.fromVector(AppIcons.hardDriveFill())
        SourceType.CD -> SourceIconFactory.fromVector(AppIcons.discFill())
        SourceType.LocalFolder -> SourceIconFactory.fromVector(AppIcons.folderFill())
        SourceType.RekordboxFile -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Files, TangleSourceIconAppearance.Default))
        // Shares the Soundcloud mark with Soundcloud; several types map to one brand kind, so the mark alone
        // does not identify the type.
        SourceType.RekordboxSoundcloud -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Soundcloud, TangleSourceIconAppearance.Default))
        SourceType.RekordboxTidal -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tidal, TangleSourceIconAppearance.Default))
        // RekordboxBeatport and RekordboxBeatsource reuse the Rekordbox mark.
        SourceType.RekordboxBeatport -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
        SourceType.RekordboxBeatsource -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
        SourceType.AppleMusic -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.AppleMusic, TangleSourceIconAppearance.Default))
        SourceType.ITunes, SourceType.ITunesFile -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.ITunes, TangleSourceIconAppearance.Default))
        SourceType.Discogs -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Discogs, TangleSourceIconAppearance.Default))
        SourceType.Tidal -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tidal, TangleSourceIconAppearance.Default))
        // No mark for this type.
        SourceType.Vinyl -> null
        SourceType.OpenSubsonic -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.MusicServer, TangleSourceIconAppearance.Default))
        SourceType.Web -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Web, TangleSourceIconAppearance.Default))
    }
}
