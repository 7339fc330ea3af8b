package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampSourceViewModel
import com.velnoro.app.ui.screens.sources.DiscogsSourceViewModel
import com.velnoro.app.ui.screens.sources.LocalFileSourceViewModel
import com.velnoro.app.ui.screens.sources.RekordboxSourceViewModel
import com.velnoro.app.ui.screens.sources.SoundcloudSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel

// Collects the state of every source screen and builds, per settings item, whether the source
// is configured and how its presence is shown.
@Composable
private fun collectSettingsSourceStatusSnapshot(
    rekordboxViewModel: RekordboxSourceViewModel,
    devicesViewModel: BandcampSourceViewModel,
    sourcesViewModel: SoundcloudSourceViewModel,
    youTubeViewModel: YouTubeSourceViewModel,
    discogsViewModel: DiscogsSourceViewModel,
    spotifyViewModel: SpotifySourceViewModel,
    tidalViewModel: TidalSourcesViewModel,
    appleMusicViewModel: AppleMusicViewModel,
    iTunesViewModel: ITunesSourceViewModel,
    localFileViewModel: LocalFileSourceViewModel,
    importViewModel: SpotifyCsvSourceViewModel,
): SettingsSourceStatusSnapshot {
    // These collectAsState calls run unconditionally and always in the same order, as Compose
    // requires for remembered state. Wrapping any of them in a condition would break
    // recomposition. An emission from any one flow recomposes this function and rebuilds both
    // maps.
    val rekordboxState by rekordboxViewModel.state.collectAsState()
    // Bandcamp state comes from screenState, not state. Its connection is read again below for the
    // Bandcamp presence.
    val devicesState by devicesViewModel.screenState.collectAsState()
    val sourcesState by sourcesViewModel.state.collectAsState()
    // YouTube state comes from the platform flow. The same object also supplies the tags, the
    // source and the local file.
    val youTubeState by youTubeViewModel.platform.collectAsState()
    val discogsState by discogsViewModel.state.collectAsState()
    val spotifyState by spotifyViewModel.state.collectAsState()
    val tidalState by tidalViewModel.state.collectAsState()
    val appleMusicState by appleMusicViewModel.state.collectAsState()
    val iTunesState by iTunesViewModel.state.collectAsState()
    val localFileState by localFileViewModel.state.collectAsState()
    val importState by importViewModel.state.collectAsState()
    // Rekordbox is the only source here that also feeds isSourceUsable into its presence.
    val rekordboxConfigured =
        statusFor(
            tags = rekordboxState.tags,
            source = rekordboxState.sourceInstance,
            sourceTypes = listOf(SourceType.REKORDBOX),
            fileSyncState = rekordboxState.fileSyncState,
        )
    // Bandcamp passes no source instance. Its file sync stats come only from a Connected
    // connection, so any other connection state passes null here.
    val bandcampConfigured =
        statusFor(
            tags = devicesState.tags,
            source = null,
            sourceTypes = listOf(SourceType.BANDCAMP),
            fileSyncState =
                (devicesState.connection as? BandcampSourceViewModel.ConnectionState.Connected)
                    ?.stats,
        )
    val soundcloudConfigured =
        statusFor(
            tags = sourcesState.tags,
            source = sourcesState.syncState?.source,
            sourceTypes = listOf(SourceType.SOUNDCLOUD),
            fileSyncState = sourcesState.localFile,
        )
    val youTubeConfigured =
        statusFor(
            tags = youTubeState.tags,
            source = youTubeState.youTubeSource,
            sourceTypes = listOf(SourceType.YOUTUBE),
            fileSyncState = youTubeState.localFile,
        )
    val discogsConfigured =
        statusFor(
            tags = discogsState.tags,
            source = discogsState.syncState?.source,
            sourceTypes = listOf(SourceType.DISCOGS),
            fileSyncState = discogsState.localFileSource,
        )
    val spotifyConfigured =
        statusFor(
            tags = spotifyState.tags,
            source = spotifyState.sourceInstance,
            sourceTypes = listOf(SourceType.SPOTIFY),
            fileSyncState = spotifyState.sourceFile,
        )
    val tidalConfigured =
        statusFor(
            tags = tidalState.tags,
            source = tidalState.sourceInstance,
            sourceTypes = listOf(SourceType.TIDAL),
            fileSyncState = tidalState.sourceFile,
        )
    val appleMusicConfigured =
        statusFor(
            tags = appleMusicState.tags,
            source = appleMusicState.sourceInstance,
            sourceTypes = listOf(SourceType.APPLE_MUSIC),
            fileSyncState = appleMusicState.localFile,
        )
    // iTunes is the only source checked against a list of types from localSourceTypes() rather
    // than a single type. It also passes an extra positional false after the named arguments,
    // which no other source does.
    val iTunesConfigured =
        statusFor(
            tags = iTunesState.iTunesTags,
            source = iTunesState.sourceInstance,
            sourceTypes = localSourceTypes(),
            fileSyncState = iTunesState.libraryFileSource,
            false,
        )
    // Only the first file stands in for the whole local file source, and an empty list passes a
    // null source. No file sync state is passed.
    val fileConfigured =
        statusFor(
            tags = localFileState.allTags,
            source = localFileState.files.firstOrNull(),
            sourceTypes = fileSourceTypes(),
            fileSyncState = null,
        )
    // The first import's source represents every Spotify CSV import. With no imports, the source
    // is null.
    val spotifyCsvConfigured =
        statusFor(
            tags = importState.tags,
            source = importState.imports.firstOrNull()?.source,
            sourceTypes = listOf(SourceType.SPOTIFY_CSV),
            fileSyncState = null,
        )
    // The keys here must match those in presenceBySource below, so that every settings item has
    // both a configured status and a presence. A key added to one map and not the other leaves
    // that item with only half its data.
    val factoriesBySource =
        mapOf(
            SettingsActions.SettingsItemKeys.Rekordbox to rekordboxConfigured,
            SettingsActions.SettingsItemKeys.Bandcamp to bandcampConfigured,
            SettingsActions.SettingsItemKeys.Soundcloud to soundcloudConfigured,
            SettingsActions.SettingsItemKeys.YouTube to youTubeConfigured,
            SettingsActions.SettingsItemKeys.Discogs to discogsConfigured,
            SettingsActions.SettingsItemKeys.Spotify to spotifyConfigured,
            SettingsActions.SettingsItemKeys.Tidal to tidalConfigured,
            SettingsActions.SettingsItemKeys.AppleMusic to appleMusicConfigured,
            SettingsActions.SettingsItemKeys.ITunes to iTunesConfigured,
            SettingsActions.SettingsItemKeys.File to fileConfigured,
            SettingsActions.SettingsItemKeys.SpotifyCsv to spotifyCsvConfigured,
        )
    // Each presence reads a different field from its source's state: usability, platform,
    // playlists, processing, authorization or connection. Changing one source's field does not
    // carry over to the others.
    return SettingsSourceStatusSnapshot(
        presenceBySource =
            mapOf(
                SettingsActions.SettingsItemKeys.Rekordbox to
                    presenceFor(rekordboxState.isSourceUsable, rekordboxConfigured),
                SettingsActions.SettingsItemKeys.Bandcamp to
                    connectionPresence(bandcampConfigured, devicesState.connection),
                SettingsActions.SettingsItemKeys.Soundcloud to
                    presenceFor(sourcesState.platform, soundcloudConfigured),
                SettingsActions.SettingsItemKeys.YouTube to
                    presenceFor(youTubeState.platform, youTubeConfigured),
                SettingsActions.SettingsItemKeys.Discogs to
                    presenceFor(discogsState.platform, discogsConfigured),
                SettingsActions.SettingsItemKeys.Spotify to presenceFor(spotifyState.playlists, spotifyConfigured),
                SettingsActions.SettingsItemKeys.Tidal to presenceFor(tidalState.isProcessing, tidalConfigured),
                SettingsActions.SettingsItemKeys.AppleMusic to
                    presenceFor(appleMusicState.isAuthorized, appleMusicConfigured),
                SettingsActions.SettingsItemKeys.ITunes to presenceFor(iTunesState.isSourceConnected, iTunesConfigured),
                SettingsActions.SettingsItemKeys.File to presenceOf(localFileState.files.isNotEmpty()),
                SettingsActions.SettingsItemKeys.SpotifyCsv to presenceFor(importState.hasImports, spotifyCsvConfigured),
            ),
        factoriesBySource = factoriesBySource,
    )
}
