/*
 * A composable that turns injected state into navigation: a host-URL flow drives navigation to the
 * subscription screen, and the search dialog controller's state decides whether the welcome dialog
 * is drawn. Each dialog action first dismisses the controller, then connects a platform or
 * navigates through the caller-supplied onDestination.
 */
package com.velnoro.p3.ui.shell.guest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.velnoro.p3.domain.guest.HostRepository
import com.velnoro.p3.domain.guest.SearchDialogController
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.app.ui.shell.settings.SettingsDestination
import kotlinx.coroutines.flow.filterNotNull
import org.koin.compose.koinInject

/**
 * Opens the subscription destination whenever the host repository reports a
 * host URL, and shows the GuestCollectionWelcomeDialog while a guest
 * collection is pending.
 */
@Composable
fun GuestCollectionHosts(
    onDestination: (SettingsDestination) -> Unit,
    hostRepository: HostRepository = koinInject(),
    searchDialogController: SearchDialogController = koinInject(),
    sourcesViewModel: SourcesViewModel = koinInject(),
) {
    // Keyed on the repository, so the collector restarts only when a different repository instance
    // is supplied, and it keeps running while this composable stays in composition.
    LaunchedEffect(hostRepository) {
        // Every non-null host URL leads to the subscription destination.
        hostRepository.hostUrl.filterNotNull().collect { onDestination(SettingsDestination.Subscription) }
    }
    // Both collectAsState reads trigger recomposition on every new emission, so the dialog appears
    // or disappears as the controller state changes.
    val searchDialogState by searchDialogController.state.collectAsState()
    val activeSource by sourcesViewModel.activeSource.collectAsState()
    // Copied into a local because a delegated property cannot be smart-cast after the null check.
    val guestHost = searchDialogState
    if (guestHost != null) {
        // Once a music source is active, the dialog no longer prompts for one.
        val collection = if (activeSource != null) guestHost.copy(sourcePrompt = null) else guestHost
        // The three callbacks are passed positionally, so their order must match the dialog's
        // parameter order.
        GuestCollectionWelcomeDialog(
            collection,
            { platform ->
                searchDialogController.dismiss()
                sourcesViewModel.connectPlatform(platform, null, null)
                onDestination(SettingsDestination.MusicSource.Bandcamp)
            },
            { sourceKey ->
                searchDialogController.dismiss()
                // The match is exact and case-sensitive: "Spotify" with a capital letter falls
                // through to Library2, like any unlisted key.
                when (sourceKey) {
                    "spotify" -> onDestination(SettingsDestination.MusicSource.SpotifyCsv)
                    "applemusic" -> onDestination(SettingsDestination.MusicSource.AppleMusic)
                    "soundcloud" -> onDestination(SettingsDestination.MusicSource.Soundcloud)
                    "discogs" -> onDestination(SettingsDestination.MusicSource.Discogs)
                    else -> onDestination(SettingsDestination.Library2)
                }
            },
            { searchDialogController.dismiss() },
        )
    }
}
