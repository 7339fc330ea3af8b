/*
 * Bundles the callbacks needed to reconnect music sources from settings: parameterless login
 * actions, lambdas that supply view models when invoked, and a handler that opens a given settings
 * destination.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampViewModel
import com.velnoro.app.ui.screens.sources.RekordboxViewModel

/**
 * The bandcampViewModel lambda returns SourcesViewModel, imported under the alias
 * BandcampViewModel.
 */
data class SourceReconnectDependencies(
    val loginSpotify: () -> Unit,
    val loginSoundcloud: () -> Unit,
    val loginYouTube: () -> Unit,
    val loginDiscogs: () -> Unit,
    val loginTidal: () -> Unit,
    val loginAppleMusic: () -> Unit,
    val rekordboxViewModel: () -> RekordboxViewModel,
    val bandcampViewModel: () -> BandcampViewModel,
    val onOpenSourceSettings: (SettingsDestination) -> Unit,
)
