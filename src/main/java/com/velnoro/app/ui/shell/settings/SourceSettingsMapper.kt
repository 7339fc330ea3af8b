/*
 * Builds the settings page header for a music-source destination: the subtitle, its colour,
 * visibility flags and the row of header buttons. buildSourceState works out the shared inputs
 * once (the base page from toSettingsPage, whether this source type is syncing, whether a restore
 * blocks syncing, and whether history remains) and hands them to one builder per source family.
 * Each builder gets one of three page states from pageStateFromFlags or pageStateOf and copies the
 * base header to match. Empty hides the header, Disconnected mostly offers reconnect, and
 * Connected mostly offers sync plus an open-in-browser button. Button callbacks reach the actions
 * object or the private helpers at the end, which build a web address and pass it to
 * BrowserLauncher.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.app.BrowserLauncher
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkTertiary
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampSourceViewModel
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.p3.ui.screens.sources.DialogController as RekordboxSourceViewModel
import com.velnoro.app.ui.screens.sources.SettingsOAuthSourcePageState
import com.velnoro.app.ui.screens.sources.SourceDetails
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.app.ui.screens.sources.pageStateFromFlags
import com.velnoro.app.ui.screens.sources.pageStateOf
import io.ktor.http.encodeURLParameter

/**
 * Entry point that picks a builder by destination. Destinations not matched here fall through to
 * the unmodified base header. Each linked-service branch names its own destination four times: as
 * the profile key and inside the three OAuth callbacks. A copied branch must change all four or
 * its buttons will act on the wrong source.
 */
fun buildSourceState(
    destination: SettingsDestination,
    snapshot: SettingsSourcePageHeaderSnapshot,
    actions: SettingsSourcePageHeaderActions,
): SettingsPageHeader {
    val base = toSettingsPage(destination)
    // toSourceType is reached only for MusicSource destinations; any other destination yields
    // null, which makes musicInstability false on the next line.
    val sourceType = (destination as? SettingsDestination.MusicSource)?.toSourceType()
    val musicInstability = sourceType != null && sourceType in snapshot.syncingSourceTypes
    val restoreBlocked = snapshot.syncBlockedByRestore
    // A stored entry overrides whether the source still has history
    val historyRetained = snapshot.retainedByDestination[destination]
    return when (destination) {
        is SettingsDestination.MusicSource.Bandcamp -> {
            val historyAvailable = historyRetained ?: snapshot.bandcamp.tags.isNotEmpty()
            stateForSourceConfig(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                state = snapshot.bandcamp,
                historyAvailable = historyAvailable,
                actions = actions,
            )
        }

        is SettingsDestination.MusicSource.Rekordbox -> {
            // Rekordbox counts history if either tag list is non-empty, so zero playlist tags and
            // one collection tag still give true.
            val historyAvailable =
                historyRetained ?: (
                    snapshot.rekordbox.playlistTags.isNotEmpty() ||
                        snapshot.rekordbox.collectionTags.isNotEmpty()
                    )
            stateForRekordboxSource(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                state = snapshot.rekordbox,
                historyAvailable = historyAvailable,
                actions = actions,
            )
        }

        SettingsDestination.MusicSource.SpotifyCsv -> {
            // Usability here rests on imports alone. stateForPlainSource adds no buttons, so it is
            // given neither the instability nor the restore flag.
            val isUsable = snapshot.spotifyCsv.hasImports
            val historyAvailable = historyRetained ?: snapshot.spotifyCsv.tags.isNotEmpty()
            stateForPlainSource(base, isUsable, historyAvailable)
        }

        SettingsDestination.MusicSource.Soundcloud -> {
            val historyAvailable = historyRetained ?: snapshot.soundcloud.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.Soundcloud,
                state = snapshot.soundcloud,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open SoundCloud",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.Soundcloud) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.Soundcloud) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.Soundcloud) },
            )
        }

        SettingsDestination.MusicSource.Discogs -> {
            val historyAvailable = historyRetained ?: snapshot.discogs.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.Discogs,
                state = snapshot.discogs,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open Discogs",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.Discogs) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.Discogs) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.Discogs) },
            )
        }

        SettingsDestination.MusicSource.Spotify -> {
            val historyAvailable = historyRetained ?: snapshot.spotify.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.Spotify,
                state = snapshot.spotify,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open Spotify",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.Spotify) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.Spotify) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.Spotify) },
            )
        }

        SettingsDestination.MusicSource.Tidal -> {
            val historyAvailable = historyRetained ?: snapshot.tidal.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.Tidal,
                state = snapshot.tidal,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open Tidal",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.Tidal) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.Tidal) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.Tidal) },
            )
        }

        SettingsDestination.MusicSource.YouTube -> {
            val historyAvailable = historyRetained ?: snapshot.youtube.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.YouTube,
                state = snapshot.youtube,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open YouTube Music",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.YouTube) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.YouTube) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.YouTube) },
            )
        }

        SettingsDestination.MusicSource.AppleMusic -> {
            val historyAvailable = historyRetained ?: snapshot.appleMusic.tags.isNotEmpty()
            stateForLinkedService(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                destination = SettingsDestination.MusicSource.AppleMusic,
                state = snapshot.appleMusic,
                historyAvailable = historyAvailable,
                offlineSyncLabel = "Open Apple Music",
                onSyncNow = { actions.oAuthSyncNow(SettingsDestination.MusicSource.AppleMusic) },
                onReconnect = { actions.oAuthReconnect(SettingsDestination.MusicSource.AppleMusic) },
                onCancel = { actions.oAuthCancel(SettingsDestination.MusicSource.AppleMusic) },
            )
        }

        SettingsDestination.MusicSource.ITunes -> {
            // The history fallback for iTunes comes from OAuthStatusResolver over the tags and
            // whether a library file source is set, not from a bare tag check. The builder's own
            // usable flag is state.isSourceConnected, not this value.
            val usable = OAuthStatusResolver.resolve(
                tags = snapshot.itunes.tags,
                hasFileLibrary = snapshot.itunes.libraryFileSource != null,
            )
            val historyAvailable = historyRetained ?: usable
            stateForITunesSource(
                base = base,
                instability = musicInstability,
                restoreBlocked = restoreBlocked,
                state = snapshot.itunes,
                historyAvailable = historyAvailable,
                actions = actions,
            )
        }

        // The file source takes nothing from historyRetained, instability or restoreBlocked; its
        // header depends only on the file list and the syncing ids.
        SettingsDestination.MusicSource.File -> stateForUploadSource(base, snapshot.files, actions)
        else -> base
    }
}

/**
 * Bandcamp builder. FailedToSync counts as usable alongside Connected and SyncInProgress, so a
 * failed sync keeps whatever page state pageStateFromFlags derives for a usable source.
 */
private fun stateForSourceConfig(
    base: SettingsPageHeader,
    instability: Boolean,
    restoreBlocked: Boolean,
    state: BandcampSourceViewModel.ScreenState,
    historyAvailable: Boolean,
    actions: SettingsSourcePageHeaderActions,
): SettingsPageHeader {
    val connection = state.connectionState
    val isUsable =
        connection is BandcampSourceViewModel.ConnectionState.Connected ||
            connection is BandcampSourceViewModel.ConnectionState.SyncInProgress ||
            connection is BandcampSourceViewModel.ConnectionState.FailedToSync
    val sourceState = pageStateFromFlags(isUsable, historyAvailable)
    // The username is carried only by the three usable connection states; every other state gives
    // null. Only the Open Bandcamp button reads it, and that button is built only in the Connected
    // page state.
    val prefillId = when (connection) {
        is BandcampSourceViewModel.ConnectionState.Connected -> connection.username
        is BandcampSourceViewModel.ConnectionState.SyncInProgress -> connection.username
        is BandcampSourceViewModel.ConnectionState.FailedToSync -> connection.username
        else -> null
    }
    // True while a sync or connection attempt is pending or the connection is Offline. In these
    // states the Reconnect button below is disabled.
    val cancelWaitingActive =
        connection is BandcampSourceViewModel.ConnectionState.SyncInProgress ||
            connection is BandcampSourceViewModel.ConnectionState.Connecting ||
            connection is BandcampSourceViewModel.ConnectionState.Offline
    return when (sourceState) {
        // Empty clears the subtitle and hides both status and details; every builder in this file
        // uses the same shape for Empty.
        SettingsOAuthSourcePageState.Empty -> base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
        // Disconnected shows a single Reconnect button wired to actions.bandcampReconnect.
        SettingsOAuthSourcePageState.Disconnected -> base.copy(
            subtitle = "Disconnected",
            subtitleColor = DarkTertiary.tone3,
            actions =
                listOf(
                    SettingsPageHeaderAction(
                        text = "Reconnect",
                        onClick = actions.bandcampReconnect,
                        enabled = !cancelWaitingActive,
                        appearance = TangleButtonAppearance.Filled,
                        tone = TangleButtonTone.Neutral,
                        trailingIcon = AppIcons.arrowSquareOut(),
                    ),
                ),
        )
        SettingsOAuthSourcePageState.Connected -> base.copy(
            subtitle = "Connected",
            subtitleColor = DarkTertiary.tone1,
            actions =
                listOfNotNull(
                    if (!restoreBlocked) {
                        // Built only when no restore blocks syncing. Otherwise the null is dropped
                        // by listOfNotNull and Open Bandcamp is the only button. The button is
                        // disabled while Offline and shows a spinner while this connection syncs
                        // or the source type appears in the snapshot's syncing set.
                        SettingsPageHeaderAction(
                            text = "Sync now",
                            onClick = actions.bandcampSyncNow,
                            enabled = connection !is BandcampSourceViewModel.ConnectionState.Offline,
                            loading = connection is BandcampSourceViewModel.ConnectionState.SyncInProgress || instability,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Brand,
                            leadingIcon = AppIcons.arrowsClockwise(),
                        )
                    } else {
                        null
                    },
                    SettingsPageHeaderAction(
                        text = "Open Bandcamp",
                        onClick = { openBandcampPage(prefillId) },
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        trailingIcon = AppIcons.arrowSquareOut(),
                    ),
                ),
        )
    }
}

/**
 * iTunes builder. In the Disconnected state the Reconnect button calls iTunesSyncNow and spins
 * while state.isBusy. There is no open-page button, so a Connected page with a blocked restore
 * ends up with an empty action list.
 */
private fun stateForITunesSource(
    base: SettingsPageHeader,
    instability: Boolean,
    restoreBlocked: Boolean,
    state: ITunesSourceViewModel.ScreenState,
    historyAvailable: Boolean,
    actions: SettingsSourcePageHeaderActions,
): SettingsPageHeader {
    return when (pageStateFromFlags(state.isSourceConnected, historyAvailable)) {
        SettingsOAuthSourcePageState.Empty -> base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
        SettingsOAuthSourcePageState.Disconnected -> base.copy(
            subtitle = "Disconnected",
            subtitleColor = DarkTertiary.tone3,
            actions = listOf(
                SettingsPageHeaderAction(
                    text = "Reconnect",
                    onClick = actions.iTunesSyncNow,
                    loading = state.isBusy,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                ),
            ),
        )
        SettingsOAuthSourcePageState.Connected -> base.copy(
            subtitle = "Connected",
            subtitleColor = DarkTertiary.tone1,
            actions = listOfNotNull(
                if (!restoreBlocked) {
                    SettingsPageHeaderAction(
                        text = "Sync now",
                        onClick = actions.iTunesSyncNow,
                        loading = state.isBusy || instability,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Brand,
                        leadingIcon = AppIcons.arrowsClockwise(),
                    )
                } else {
                    null
                },
            ),
        )
    }
}

/**
 * Rekordbox builder. Disconnected overrides only the subtitle and its colour, so the header keeps
 * whatever actions base already carries. Connected pairs Sync now with Open Rekordbox, which calls
 * openRekordboxPage with the current screen state.
 */
private fun stateForRekordboxSource(
    base: SettingsPageHeader,
    instability: Boolean,
    restoreBlocked: Boolean,
    state: RekordboxSourceViewModel.ScreenState,
    historyAvailable: Boolean,
    actions: SettingsSourcePageHeaderActions,
): SettingsPageHeader {
    return when (pageStateFromFlags(state.isSourceUsable, historyAvailable)) {
        SettingsOAuthSourcePageState.Empty -> base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
        SettingsOAuthSourcePageState.Disconnected -> base.copy(
            subtitle = "Disconnected",
            subtitleColor = DarkTertiary.tone3,
        )
        SettingsOAuthSourcePageState.Connected -> base.copy(
            subtitle = "Connected",
            subtitleColor = DarkTertiary.tone1,
            actions = listOfNotNull(
                if (!restoreBlocked) {
                    SettingsPageHeaderAction(
                        text = "Sync now",
                        onClick = actions.rekordboxSyncNow,
                        loading = state.isSyncInProgress || instability,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Brand,
                        leadingIcon = AppIcons.arrowsClockwise(),
                    )
                } else {
                    null
                },
                SettingsPageHeaderAction(
                    text = "Open Rekordbox",
                    onClick = { openRekordboxPage(state) },
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    trailingIcon = AppIcons.arrowSquareOut(),
                ),
            ),
        )
    }
}

/**
 * Shared builder for the OAuth-linked services. The page state comes from pageStateOf over the
 * auth state, the sync state and the history flag. offlineSyncLabel becomes the text of the
 * open-in-browser button in the Connected state. The three callbacks are passed in so that each
 * service binds its own destination.
 */
private fun stateForLinkedService(
    base: SettingsPageHeader,
    instability: Boolean,
    restoreBlocked: Boolean,
    destination: SettingsDestination.MusicSource,
    state: SourceDetails,
    historyAvailable: Boolean,
    offlineSyncLabel: String,
    onSyncNow: () -> Unit,
    onReconnect: () -> Unit,
    onCancel: () -> Unit,
): SettingsPageHeader {
    return when (pageStateOf(state.platform, state.syncState, historyAvailable)) {
        SettingsOAuthSourcePageState.Empty -> base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
        SettingsOAuthSourcePageState.Disconnected -> {
            // When isWaitingForBrowser reports a pending browser sign-in, the Reconnect button
            // switches to its waiting mode. In that mode it shows waitingForLabel of the page
            // title and calls onCancel. The button is disabled while the source reports offline.
            val isWaiting = isWaitingForBrowser(state.platform)
            base.copy(
                subtitle = "Disconnected",
                subtitleColor = DarkTertiary.tone3,
                actions = listOf(
                    SettingsPageHeaderAction(
                        text = "Reconnect",
                        onClick = onReconnect,
                        enabled = !state.isOffline,
                        appearance = TangleButtonAppearance.Filled,
                        tone = TangleButtonTone.Neutral,
                        trailingIcon = AppIcons.arrowSquareOut(),
                        oauthWaitingCancel = isWaiting,
                        waitingText = waitingForLabel(base.title),
                        onCancel = onCancel,
                    ),
                ),
            )
        }
        SettingsOAuthSourcePageState.Connected -> base.copy(
            subtitle = "Connected",
            subtitleColor = DarkTertiary.tone1,
            actions = listOfNotNull(
                if (!restoreBlocked) {
                    // Sync now is enabled only when the auth state is exactly AuthState.Connected.
                    // Its spinner shows when state.isOffline is set or the source type is in the
                    // syncing set.
                    SettingsPageHeaderAction(
                        text = "Sync now",
                        onClick = onSyncNow,
                        enabled = state.platform is AuthState.Connected,
                        loading = state.isOffline || instability,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Brand,
                        leadingIcon = AppIcons.arrowsClockwise(),
                    )
                } else {
                    null
                },
                SettingsPageHeaderAction(
                    text = offlineSyncLabel,
                    onClick = { openLinkedProfile(destination, state) },
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    trailingIcon = AppIcons.arrowSquareOut(),
                ),
            ),
        )
    }
}

/**
 * Plain builder with no buttons in any state. Disconnected differs from Empty only in leaving
 * details visible, and both clear the subtitle and hide the status.
 */
private fun stateForPlainSource(
    base: SettingsPageHeader,
    isUsable: Boolean,
    historyAvailable: Boolean,
): SettingsPageHeader {
    return when (pageStateFromFlags(isUsable, historyAvailable)) {
        SettingsOAuthSourcePageState.Empty -> base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
        SettingsOAuthSourcePageState.Disconnected -> base.copy(subtitle = "", statusVisible = false)
        SettingsOAuthSourcePageState.Connected -> base.copy(
            subtitle = "Connected",
            subtitleColor = DarkTertiary.tone1,
        )
    }
}

/**
 * File-upload builder. With no files the header is hidden as in the Empty state. Otherwise it
 * always shows Connected with one Sync now button, since no restore flag reaches this path.
 */
private fun stateForUploadSource(
    base: SettingsPageHeader,
    state: FilesSourceViewModel.ScreenState,
    actions: SettingsSourcePageHeaderActions,
): SettingsPageHeader {
    if (state.files.isEmpty()) {
        return base.copy(subtitle = "", statusVisible = false, detailsVisible = false)
    }
    // The spinner depends on any id being in syncingIds: with four files and one syncing id,
    // loading is true.
    val syncing = state.syncingIds.isNotEmpty()
    return base.copy(
        subtitle = "Connected",
        subtitleColor = DarkTertiary.tone1,
        actions =
            listOf(
                SettingsPageHeaderAction(
                    text = "Sync now",
                    onClick = actions.filesSyncNow,
                    loading = syncing,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Brand,
                    leadingIcon = AppIcons.arrowsClockwise(),
                ),
            ),
    )
}

private fun openBandcampPage(prefillId: String?) {
    val screen = prefillId?.trim().orEmpty()
    if (screen.isNotEmpty()) {
        BrowserLauncher.open("https://bandcamp.com/$screen")
    } else {
        BrowserLauncher.open("https://bandcamp.com")
    }
}

// Only stores the library path when no URL has been remembered yet
private fun openRekordboxPage(state: RekordboxSourceViewModel.ScreenState) {
    if (BrowserLauncher.lastUrl().isNullOrBlank()) {
        BrowserLauncher.setLastUrl(state.libraryPathOrDefault)
    }
}

private fun openLinkedProfile(
    destination: SettingsDestination.MusicSource,
    state: SourceDetails,
) {
    // The source's stored path becomes the profile part of the address; buildProfileUrl decides
    // whether it is used at all.
    BrowserLauncher.open(buildProfileUrl(destination, state.path))
}

private fun buildProfileUrl(
    destination: SettingsDestination.MusicSource,
    path: String?,
): String {
    // Trimming and then mapping empty to null makes whitespace-only paths behave like a missing
    // path, so they fall back to each service's root address.
    val screen = path?.trim().orEmpty().ifEmpty { null }
    return when (destination) {
        SettingsDestination.MusicSource.Spotify ->
            screen
                ?.encodeURLParameter()
                ?.let { "https://open.spotify.com/user/$it" }
                ?: "https://open.spotify.com"

        SettingsDestination.MusicSource.Discogs ->
            screen
                ?.encodeURLParameter()
                ?.let { "https://www.discogs.com/user/$it" }
                ?: "https://www.discogs.com"

        // For YouTube Music the path is used as a channel segment rather than a user segment.
        SettingsDestination.MusicSource.YouTube ->
            screen
                ?.encodeURLParameter()
                ?.let { "https://music.youtube.com/channel/$it" }
                ?: "https://music.youtube.com"

        // Apple Music ignores the path and always opens the site root.
        SettingsDestination.MusicSource.AppleMusic -> "https://music.apple.com"

        SettingsDestination.MusicSource.Tidal ->
            screen
                ?.encodeURLParameter()
                ?.let { "https://tidal.com/browse/user/$it" }
                ?: "https://tidal.com"

        SettingsDestination.MusicSource.Soundcloud ->
            screen
                ?.encodeURLParameter()
                ?.let { "https://soundcloud.com/$it" }
                ?: "https://soundcloud.com"

        else -> "https://website.example"
    }
}
