package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampSourceViewModel
import com.velnoro.p3.ui.screens.sources.SourcesViewModel as DiscogsSourceViewModel
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.p3.ui.screens.sources.DialogController as RekordboxSourceViewModel
import com.velnoro.app.ui.screens.sources.SoundcloudSourceViewModel as SoundCloudSourceViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.app.ui.shell.settings.SettingsDestination.MusicSource

/**
 * Immutable bundle of every source screen's state, gathered so the settings source page header can
 * be built from one value.
 * retainedByDestination is keyed by MusicSource while syncingSourceTypes uses SourceType, so
 * callers must map between the two kinds of key. Being a data class, equality compares all fields,
 * including the map and set contents.
 */
data class SettingsSourcePageHeaderSnapshot(
    val bandcamp: BandcampSourceViewModel.ScreenState,
    val rekordbox: RekordboxSourceViewModel.ScreenState,
    val soundcloud: SoundCloudSourceViewModel.ScreenState,
    val youtube: YouTubeSourceViewModel.ScreenState,
    val discogs: DiscogsSourceViewModel.ScreenState,
    val spotify: SpotifySourceViewModel.ScreenState,
    val tidal: TidalSourcesViewModel.ScreenState,
    val appleMusic: AppleMusicViewModel.ScreenState,
    val itunes: ITunesSourceViewModel.ScreenState,
    val files: FilesSourceViewModel.ScreenState,
    val spotifyCsv: SpotifyCsvSourceViewModel.ScreenState,
    val retainedByDestination: Map<MusicSource, Boolean>,
    val syncingSourceTypes: Set<SourceType>,
    val syncBlockedByRestore: Boolean
)
