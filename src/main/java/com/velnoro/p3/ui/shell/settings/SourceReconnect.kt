/*
 * Sends a reconnect request for a music source down the path that source uses: a browser OAuth
 * login, an in-app Bandcamp dialog, a Rekordbox sync, or nothing. rememberSourceReconnectActions
 * builds the action callback and a dialog host composable, and the two share a pair of remembered
 * states. The callback opens the dialog by setting the view model and the open flag, and the host
 * shows BandcampReconnectDialogHost only while both are set. The dialog turns the view model's
 * connect attempt and full access state into a status, and submits only the parts of the form that
 * are ready. A finished attempt or a dismiss clears both states.
 */
package com.velnoro.p3.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.tangle.platform.FeatureFlags
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampConnectViewModel
import com.velnoro.app.ui.shell.settings.BandcampConnectDialogState
import com.velnoro.app.ui.shell.settings.BandcampConnectDialogStatus
import com.velnoro.app.ui.shell.settings.ConnectionMessages
import com.velnoro.app.ui.shell.settings.ReconnectDialog
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SourceReconnectActions
import com.velnoro.app.ui.shell.settings.SourceReconnectDependencies
import com.velnoro.app.ui.shell.settings.isFullAccessReady
import com.velnoro.app.ui.shell.settings.isProfileReady
import org.koin.compose.koinInject

/**
 * Returns the reconnect actions together with a composable that hosts the Bandcamp
 * reconnect dialog; the composable has to be placed in the composition.
 */
@Composable
fun rememberSourceReconnectActions(dependencies: SourceReconnectDependencies): Pair<SourceReconnectActions, @Composable () -> Unit> {
    // Both states live in the caller's composition, so the action lambda and the returned host
    // composable read and write the same values.
    val bandcampDialogOpen = remember { mutableStateOf(false) }
    // Set back to null on dismiss, so the next reconnect asks dependencies for a view model again.
    val bandcampViewModel = remember { mutableStateOf<BandcampConnectViewModel?>(null) }
    // Keyed on dependencies, so a new dependencies instance gives a new action object, while the
    // captured MutableState objects stay the same.
    val actions = remember(dependencies) {
        SourceReconnectActions { kind ->
            onSourceReconnect(dependencies, bandcampViewModel, bandcampDialogOpen, kind)
        }
    }

    return actions to @Composable {
        val viewModel = bandcampViewModel.value
        // The flag alone is not enough, because the dialog needs a non-null view model to pass in.
        if (bandcampDialogOpen.value && viewModel != null) {
            BandcampReconnectDialogHost(
                viewModel = viewModel,
                onDismissed = {
                    bandcampDialogOpen.value = false
                    bandcampViewModel.value = null
                },
            )
        }
    }
}

@Composable
fun BandcampReconnectDialogHost(
    viewModel: BandcampConnectViewModel,
    onDismissed: () -> Unit,
) {
    val attempt by viewModel.platformConnect.collectAsState()
    val fullAccess by viewModel.fullAccessState.collectAsState()

    // Full access is offered while its flag is on, as fullAccessState reads it; it needs no
    // connected profile.
    val fullAccessEnabled by koinInject<FeatureFlags>().fullAccessEnabled().collectAsState()
    // The host is only composed while the dialog is open, so the form starts again from
    // BandcampConnectDialogState defaults each time it opens.
    val dialogState = remember { mutableStateOf(BandcampConnectDialogState()) }
    // These flags decide whether stored errors are shown. They start true and are set true again
    // on every submit.
    var profileExpanded by remember { mutableStateOf(true) }
    var fullAccessExpanded by remember { mutableStateOf(true) }

    // Runs once each time the dialog enters composition, before any attempt made from it.
    LaunchedEffect(Unit) {
        viewModel.dismissPlatformError()
    }
    // Keyed on finished, so it reruns when that value changes. Closing only when it is true means
    // the first run, with false, keeps the dialog open.
    LaunchedEffect(attempt.finished) {
        if (attempt.finished) {
            onDismissed()
        }
    }

    // Errors become text only while their section is expanded. For example, after a failed submit,
    // typing in the profile username hides the profile error while the full access error stays.
    // profileConnected is true for every state except Disconnected, so a Connected full access
    // also counts as a connected profile.
    BandcampConnectDialogStatus(
        isImporting = attempt.inProgress,
        fullAccessError = if (fullAccessExpanded) {
            attempt.fullAccessError?.let(BandcampFullAccessMessages::errorText)
        } else {
            null
        },
        profileError = if (profileExpanded) {
            attempt.profileError?.let(ConnectionMessages::errorText)
        } else {
            null
        },
        fullAccessConnected = fullAccess.state is BandcampAuthState.Connected,
        fullAccessSupported = fullAccessEnabled,
        profileConnected = fullAccess.state !is BandcampAuthState.Disconnected,
    ).let { status ->
        ReconnectDialog(
            dialogState.value,
            status,
            { newState ->
                // Editing a field hides the error shown for that part of the form.
                if (newState.profileUsername != dialogState.value.profileUsername) {
                    profileExpanded = false
                }
                // A change to either subsonic credential counts as editing the full access part.
                if (newState.subsonicUsername != dialogState.value.subsonicUsername ||
                    newState.subsonicPassword != dialogState.value.subsonicPassword
                ) {
                    fullAccessExpanded = false
                }
                // The checks above compare against the previous state, so this assignment has to
                // come after them.
                dialogState.value = newState
            },
            {
                // Expanding both sections again lets the errors from this new attempt show.
                fullAccessExpanded = true
                profileExpanded = true
                // Each part is sent only when ready, and null otherwise. For example, with the
                // profile ready but full access not ready, this calls connect(profileUsername,
                // null, null). Readiness is judged against the status built in this composition.
                viewModel.connect(
                    if (isProfileReady(dialogState.value, status)) dialogState.value.profileUsername else null,
                    if (isFullAccessReady(dialogState.value, status)) dialogState.value.subsonicUsername else null,
                    if (isFullAccessReady(dialogState.value, status)) dialogState.value.subsonicPassword else null,
                )
            },
            onDismissed,
        )
    }
}

/**
 * allowed and profile only affect Rekordbox. The when lists every kind without an else, so each
 * new SourceKind must be placed here.
 */
fun sourceReconnectAction(
    kind: SourceKind,
    allowed: Boolean = FeatureFlags.development,
    profile: DeviceProfile = DeviceProfile.current(),
): SourceReconnectAction =
    when (kind) {
        SourceKind.Spotify,
        SourceKind.Soundcloud,
        SourceKind.YouTube,
        SourceKind.Discogs,
        SourceKind.Tidal,
        SourceKind.AppleMusic -> SourceReconnectAction.OAuthBrowser
        SourceKind.Bandcamp -> SourceReconnectAction.BandcampDialog
        SourceKind.Rekordbox -> {
            // Rekordbox maps to a sync only when the device check returns Yes. Any other result
            // gives None.
            if (SourceDeviceChecker.check(SourceType.REKORDBOX, allowed, profile) == SourceDeviceSupport.Yes) {
                SourceReconnectAction.RekordboxSync
            } else {
                SourceReconnectAction.None
            }
        }
        SourceKind.SpotifyCsv,
        SourceKind.MusicServer,
        SourceKind.MusicServerFunkwhale,
        SourceKind.MusicServerNavidrome,
        SourceKind.MusicServerAmpache,
        SourceKind.Web,
        SourceKind.ITunes,
        SourceKind.Files,
        SourceKind.Tangle,
        SourceKind.Generic,
        SourceKind.Overflow -> SourceReconnectAction.None
    }

/**
 * Called from the action lambda, outside composition. For Bandcamp it only writes the two
 * MutableStates, and the host composable picks the change up when it recomposes.
 */
private fun onSourceReconnect(
    dependencies: SourceReconnectDependencies,
    bandcampViewModel: MutableState<BandcampConnectViewModel?>,
    bandcampDialogOpen: MutableState<Boolean>,
    kind: SourceKind,
) {
    // Uses the default allowed and profile, so Rekordbox support here depends on the development
    // flag and the current device.
    when (sourceReconnectAction(kind)) {
        SourceReconnectAction.OAuthBrowser -> {
            // All six kinds that map to OAuthBrowser are listed, so the else branch is not reached
            // from this path.
            when (kind) {
                SourceKind.Spotify -> dependencies.loginSpotify()
                SourceKind.Soundcloud -> dependencies.loginSoundcloud()
                SourceKind.YouTube -> dependencies.loginYouTube()
                SourceKind.Discogs -> dependencies.loginDiscogs()
                SourceKind.Tidal -> dependencies.loginTidal()
                SourceKind.AppleMusic -> dependencies.loginAppleMusic()
                else -> Unit
            }
        }
        SourceReconnectAction.BandcampDialog -> {
            // Both writes are needed before the host shows the dialog.
            bandcampViewModel.value = dependencies.bandcampViewModel()
            bandcampDialogOpen.value = true
        }
        SourceReconnectAction.RekordboxSync -> {
            val vm = dependencies.rekordboxViewModel()
            // Reads the current state once. A valid library path leads to a direct connect;
            // otherwise the Rekordbox source settings are opened.
            if (vm.state.value.isLibraryPathValid) {
                vm.connectRekordbox()
            } else {
                dependencies.onOpenSourceSettings(SettingsDestination.MusicSource.Rekordbox)
            }
        }
        // Kinds with no reconnect route, including Rekordbox on unsupported devices, do nothing.
        SourceReconnectAction.None -> Unit
    }
}
