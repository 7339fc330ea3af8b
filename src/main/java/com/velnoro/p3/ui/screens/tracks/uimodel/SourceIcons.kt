package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceIconFactory
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance

/** The row's source mark for a [Source], or null for a source type without one. */
fun iconFor(source: Source): SourceIcon? = iconForType(source.type)

/** Binds each [SourceType] to its brand mark or glyph; null only for a type without a mark. */
fun iconForType(type: SourceType): SourceIcon? = when (type) {
    // requireNotNull throws if the factory has no mark for the kind, so a missing brand asset
    // fails at render, not as a blank icon.
    SourceType.b -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
    SourceType.d -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Spotify, TangleSourceIconAppearance.Default))
    SourceType.e -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.SpotifyCsv, TangleSourceIconAppearance.Default))
    SourceType.c -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Soundcloud, TangleSourceIconAppearance.Default))
    SourceType.g -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.YouTube, TangleSourceIconAppearance.Default))
    SourceType.h -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Bandcamp, TangleSourceIconAppearance.Default))
    SourceType.a -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tangle, TangleSourceIconAppearance.Default))
    // Glyph-based marks.
    SourceType.n -> SourceIconFactory.fromVector(AppIcons.usbFill())
    SourceType.m -> SourceIconFactory.fromVector(AppIcons.hardDriveFill())
    SourceType.o -> SourceIconFactory.fromVector(AppIcons.discFill())
    SourceType.l -> SourceIconFactory.fromVector(AppIcons.folderFill())
    SourceType.p -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Files, TangleSourceIconAppearance.Default))
    // Shares the Soundcloud mark with c; several types map to one brand kind, so the mark alone
    // does not identify the type.
    SourceType.q -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Soundcloud, TangleSourceIconAppearance.Default))
    SourceType.r -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tidal, TangleSourceIconAppearance.Default))
    // s and t reuse the Rekordbox mark already bound to b.
    SourceType.s -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
    SourceType.t -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Rekordbox, TangleSourceIconAppearance.Default))
    SourceType.j -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.AppleMusic, TangleSourceIconAppearance.Default))
    SourceType.u, SourceType.v -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.ITunes, TangleSourceIconAppearance.Default))
    SourceType.i -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Discogs, TangleSourceIconAppearance.Default))
    SourceType.f -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Tidal, TangleSourceIconAppearance.Default))
    // No mark for this type.
    SourceType.k -> null
    SourceType.w -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.MusicServer, TangleSourceIconAppearance.Default))
    SourceType.x -> requireNotNull(SourceIconFactory.sourceIcon(SourceKind.Web, TangleSourceIconAppearance.Default))
}
