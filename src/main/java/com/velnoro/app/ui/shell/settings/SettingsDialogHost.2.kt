/*
 * Private helpers that back the settings dialog host. They read and write Compose state holders
 * and send user actions to the settings, source, auth, billing and supporter view models. Most
 * helpers only read or assign a state's value, so a caller that reads the value inside a
 * composable recomposes when it changes. Three dispatchers map the same six music-source
 * destinations to the matching source view model and do nothing for any other destination. The
 * auth and supporter-dialog helpers compute what to show from the auth state, then clear or set
 * the dialog visibility flags.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.p3.platform.db.DbResult
import com.velnoro.p3.platform.features.BetaFeature
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsScreenViewModel
import com.velnoro.app.ui.screens.sources.DiscogsSourceViewModel
import com.velnoro.app.ui.screens.sources.HubSourceViewModel
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.app.ui.screens.sources.LocalFilesSourceViewModel
import com.velnoro.app.ui.screens.sources.SoundcloudSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.rekordbox.RekordboxSourceViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.payments.ui.shell.membership.ContributionSheetState
import com.velnoro.payments.ui.shell.membership.SupporterDialogPage
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The read and write pairs below only get or assign the holder's value. Writing a MutableState
 * tells every composable that read it to recompose.
 */
private fun readBooleanFlag(target: MutableState<Boolean>): Boolean = target.value

private fun writeBooleanFlag(target: MutableState<Boolean>, value: Boolean) {
    // The local alias points to the same state object, so the assignment below lands on the
    // caller's target.
    val snapshot: MutableState<Boolean> = target
    snapshot.value = value
}

private fun readToggleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggleFlag(target: MutableState<Boolean>, value: Boolean) {
    val snapshot: MutableState<Boolean> = target
    snapshot.value = value
}

private fun readMessage(state: MutableState<String>): String = state.value

private fun setMessage(state: MutableState<String>, value: String) {
    val snapshot: MutableState<String> = state
    snapshot.value = value
}

private fun readShown(state: MutableState<Boolean>): Boolean = state.value

private fun setShown(state: MutableState<Boolean>, value: Boolean) {
    val snapshot: MutableState<Boolean> = state
    snapshot.value = value
}

/**
 * These readers take a snapshot of the current value. Calling them inside a composable also
 * subscribes that composable to later changes.
 */
private fun getSourceTypeSet(state: State<Set<SourceType>>): Set<SourceType> = state.value

private fun isVisibleState(state: State<Boolean>): Boolean = state.value

private fun getSourceTypeList(state: State<List<SourceType>>): List<SourceType> = state.value

private fun isEnabledState(state: State<Boolean>): Boolean = state.value

private fun isLoadingState(state: State<Boolean>): Boolean = state.value

private fun isErrorState(state: State<Boolean>): Boolean = state.value

/**
 * Opens the database at dbUrl on the given scope, so the call returns before the result arrives.
 * Only a Success changes the UI state: its value goes into dbShowNoChosen and dbTextInput becomes
 * true.
 */
private fun loadAndApplyResult(
    scope: CoroutineScope,
    viewModel: SettingsScreenViewModel,
    dbShowNoChosen: MutableState<String>,
    dbTextInput: MutableState<Boolean>,
    dbUrl: String
) {
    // A URL that is empty or only whitespace, such as "   ", launches nothing and leaves both
    // states as they were.
    if (dbUrl.isNotBlank()) {
        scope.launch {
            // The message is written before the flag, so code that reacts to the flag finds the
            // new text already in place.
            when (val result = viewModel.openDatabase(dbUrl)) {
                is DbResult.Success -> {
                    setMessage(dbShowNoChosen, result.value())
                    setShown(dbTextInput, true)
                }
                // A null, Idle or Failure result is dropped on purpose, and the states keep their
                // previous values.
                null, DbResult.Idle, is DbResult.Failure -> Unit
            }
        }
    }
}

/**
 * Each getter returns the current screen state of one source view model, which keeps reads typed
 * per source.
 */
private fun getSourceFilterState(
    source: State<LocalFilesSourceViewModel.ScreenState>
): LocalFilesSourceViewModel.ScreenState = source.value

private fun getSourceSortState(
    state: State<SourcesViewModel.ScreenState>
): SourcesViewModel.ScreenState = state.value

private fun getSourceExportState(
    source: State<SoundcloudSourceViewModel.ScreenState>
): SoundcloudSourceViewModel.ScreenState = source.value

private fun getSourceImportState(
    state: State<YouTubeSourceViewModel.ScreenState>
): YouTubeSourceViewModel.ScreenState = state.value

private fun getSourceEditState(source: State<DiscogsSourceViewModel.ScreenState>): DiscogsSourceViewModel.ScreenState = source.value

private fun getSourceDetailState(source: State<SpotifySourceViewModel.ScreenState>): SpotifySourceViewModel.ScreenState = source.value

private fun getSourceListState(state: State<TidalSourcesViewModel.ScreenState>): TidalSourcesViewModel.ScreenState = state.value

private fun getSourceSyncState(
    receiver: State<AppleMusicViewModel.ScreenState>
): AppleMusicViewModel.ScreenState = receiver.value

private fun getRekordboxScreenState(screenState: State<RekordboxSourceViewModel.ScreenState>): RekordboxSourceViewModel.ScreenState {
    return screenState.value
}

private fun getSourceStatusState(
    state: State<ITunesSourceViewModel.ScreenState>
): ITunesSourceViewModel.ScreenState {
    return state.value
}

private fun getSourceOptionsState(screenState: State<HubSourceViewModel.ScreenState>): HubSourceViewModel.ScreenState = screenState.value

// No-op handlers.
private fun ignoreFlag(flag: Boolean) = Unit

private fun ignoreTag(tag: Tag) = Unit

/**
 * Always passes the fixed value 60 to syncLastMinutes.
 */
private fun applyDefaultTimeout(syncSettingsViewModel: SyncSettingsModel) {
    syncSettingsViewModel.syncLastMinutes(60)
}

/**
 * Builds the result object for a DisposableEffect from the onboarding view model. Its dispose
 * behaviour is defined by OnboardingDisposable.
 */
private fun createOnboardingEffect(
    onboardingVoucherViewModel: OnboardingVoucherViewModel,
    content: DisposableEffectScope
): DisposableEffectResult = OnboardingDisposable(onboardingVoucherViewModel)

/**
 * The refresh runs in its own coroutine, so this returns at once. Cancelling the scope cancels the
 * refresh.
 */
private fun launchBillingEffect(scope: CoroutineScope, source: BillingEventSource) {
    scope.launch { source.refresh() }
}

/**
 * A missing view model counts as signed out and yields false.
 */
private fun hasActiveSession(authViewModel: AuthViewModel?): Boolean {
    return authViewModel?.isSignedIn() ?: false
}

/**
 * Starts a sync on the sources view model.
 */
private fun finishBillingEdit(viewModel: SourcesViewModel) {
    viewModel.startSync()
}

/**
 * Reads, then writes the value plus one, for example 4 becomes 5. The read and the write are
 * separate steps, not one atomic update.
 */
private fun incrementCounter(state: MutableIntState) {
    writeCount(state, readCount(state) + 1)
}

/**
 * Calls sync on the view model that matches the destination. Destinations other than these six
 * reach else and do nothing. All three dispatchers share this mapping, so a new source needs a
 * branch in each.
 */
private fun dispatchSourceAction(
    soundcloudViewModel: SoundcloudSourceViewModel,
    youTubeViewModel: YouTubeSourceViewModel,
    discogsViewModel: DiscogsSourceViewModel,
    spotifyViewModel: SpotifySourceViewModel,
    tidalViewModel: TidalSourcesViewModel,
    appleMusicViewModel: AppleMusicViewModel,
    destination: SettingsDestination.MusicSource
) {
    when (destination) {
        SettingsDestination.MusicSource.Soundcloud -> soundcloudViewModel.sync()
        SettingsDestination.MusicSource.YouTube -> youTubeViewModel.sync()
        SettingsDestination.MusicSource.Discogs -> discogsViewModel.sync()
        SettingsDestination.MusicSource.Spotify -> spotifyViewModel.sync()
        SettingsDestination.MusicSource.Tidal -> tidalViewModel.sync()
        SettingsDestination.MusicSource.AppleMusic -> appleMusicViewModel.sync()
        else -> Unit
    }
}

/**
 * Same destination mapping as the sync dispatcher, but calls refresh.
 */
private fun dispatchSourceRefresh(
    soundcloudViewModel: SoundcloudSourceViewModel,
    youTubeViewModel: YouTubeSourceViewModel,
    discogsViewModel: DiscogsSourceViewModel,
    spotifyViewModel: SpotifySourceViewModel,
    tidalViewModel: TidalSourcesViewModel,
    appleMusicViewModel: AppleMusicViewModel,
    destination: SettingsDestination.MusicSource
) {
    when (destination) {
        SettingsDestination.MusicSource.Soundcloud -> soundcloudViewModel.refresh()
        SettingsDestination.MusicSource.YouTube -> youTubeViewModel.refresh()
        SettingsDestination.MusicSource.Discogs -> discogsViewModel.refresh()
        SettingsDestination.MusicSource.Spotify -> spotifyViewModel.refresh()
        SettingsDestination.MusicSource.Tidal -> tidalViewModel.refresh()
        SettingsDestination.MusicSource.AppleMusic -> appleMusicViewModel.refresh()
        else -> Unit
    }
}

/**
 * Same destination mapping again, but calls reset.
 */
private fun dispatchSourceReset(
    soundcloudViewModel: SoundcloudSourceViewModel,
    youTubeViewModel: YouTubeSourceViewModel,
    discogsViewModel: DiscogsSourceViewModel,
    spotifyViewModel: SpotifySourceViewModel,
    tidalViewModel: TidalSourcesViewModel,
    appleMusicViewModel: AppleMusicViewModel,
    destination: SettingsDestination.MusicSource
) {
    when (destination) {
        SettingsDestination.MusicSource.Soundcloud -> soundcloudViewModel.reset()
        SettingsDestination.MusicSource.YouTube -> youTubeViewModel.reset()
        SettingsDestination.MusicSource.Discogs -> discogsViewModel.reset()
        SettingsDestination.MusicSource.Spotify -> spotifyViewModel.reset()
        SettingsDestination.MusicSource.Tidal -> tidalViewModel.reset()
        SettingsDestination.MusicSource.AppleMusic -> appleMusicViewModel.reset()
        else -> Unit
    }
}

private fun completeSourceEdit(viewModel: LocalFilesSourceViewModel) {
    viewModel.syncOrConnect()
}

private fun triggerSourceAction(viewModel: RekordboxSourceViewModel) {
    viewModel.syncUnselectedFiles()
}

private fun closeSourceScreen(viewModel: ITunesSourceViewModel) {
    viewModel.disconnectSource()
}

/**
 * Closes the auth flow and may then open the supporter dialog. The session is read before
 * clearAuth, so the offer decision uses the auth state as it was on entry. Demo mode shows the
 * dialog with a placeholder address unless the contribution sheet is already showing. Outside demo
 * mode it needs the offer enabled, an active session and suppressOffer false. For example, a
 * signed-in user with suppressOffer true gets no dialog.
 */
private fun resetSettingsDialogState(
    suppressOffer: Boolean,
    authViewModel: AuthViewModel?,
    demoMode: Boolean,
    supporterDialogViewModel: SupporterDialogViewModel,
    authState: State<AuthState>,
    offerEnabledState: State<Boolean>,
    authDialogVisible: MutableState<Boolean>,
    authMessage: MutableState<String?>,
    supporterDialogVisible: MutableState<Boolean>
) {
    val activeSession = readAuthSession(authState) as? AuthState.ActiveSession
    val shouldOfferSupporterDialog =
        isEnabledState(offerEnabledState) && activeSession != null && !suppressOffer

    // The auth dialog is hidden and its message cleared whether or not the supporter dialog opens
    // afterwards.
    setAuthDialogVisible(authDialogVisible, false)
    authViewModel?.clearAuth()
    setAuthMessage(authMessage, null)

    when {
        demoMode && !ContributionSheetState.isShowing.value -> {
            supporterDialogViewModel.showDialog(true, "demo@example.invalid")
            setSupporterDialogVisible(supporterDialogVisible, true)
        }

        // Checking activeSession again here makes sure activeSession.email is read from a non-null
        // value.
        !demoMode && shouldOfferSupporterDialog && activeSession != null -> {
            supporterDialogViewModel.showDialog(true, activeSession.email)
            setSupporterDialogVisible(supporterDialogVisible, true)
        }
    }
}

/**
 * Writes the Boolean into the state and returns nothing.
 */
private fun updateFlagAndReturn(
    addDialogVisibleState: MutableState<Boolean>,
    initializePlatformBilling: Boolean
) {
    writeToggleValue(addDialogVisibleState, initializePlatformBilling)
}

/**
 * Stores the callback in the state, so whoever reads the state later runs
 * opensArchiveExistingArchive.
 */
private fun setStateFunction(opensArchiveRequestState: MutableState<() -> Unit>, opensArchiveExistingArchive: () -> Unit) {
    writeCallback(opensArchiveRequestState, opensArchiveExistingArchive)
}

/**
 * Reads each state's value during composition and passes it to SettingsSidebar, so a change in any
 * of them recomposes the sidebar. The feature argument is true only when the beta feature list is
 * non-empty.
 */
@Composable
private fun ColumnScope.renderSettingsContent(
    viewModel: SettingsViewModel,
    envBillingEnabled: Boolean,
    authenticated: Boolean,
    availableMusicProviders: List<SourceType>,
    initializingState: State<Boolean>,
    featuresState: State<List<BetaFeature>>,
    errorState: State<Boolean>,
    enabledState: State<Boolean>
) {
    SettingsSidebar(
        viewModel,
        readInitializingFlag(initializingState),
        envBillingEnabled,
        authenticated,
        !readFeatureList(featuresState).isEmpty(),
        isErrorState(errorState),
        isEnabledState(enabledState),
        availableMusicProviders
    )
}

/**
 * The old message is cleared first so a previous auth error does not show in the dialog that is
 * opening. Then auth is opened and the dialog is made visible.
 */
private fun openAuthDialog(
    authViewModel: AuthViewModel?,
    authMessage: MutableState<String?>,
    authDialogVisible: MutableState<Boolean>
) {
    setAuthMessage(authMessage, null)
    authViewModel?.openAuth(true)
    setAuthDialogVisible(authDialogVisible, true)
}

/**
 * True hides the contribution sheet. False signs out through authClient, and nothing happens when
 * authClient is null.
 */
private fun handleDismissAction(value: Boolean, supporterDialogViewModel: SettingsScreenViewModel) {
    if (value) ContributionSheetState.hide()
    else supporterDialogViewModel.authClient?.signOut()
}

/**
 * The success feedback is submitted right after the resend call, without checking any outcome of
 * the resend. When authViewModel is null, the message is still submitted.
 */
private fun sendConfirmationResend(authViewModel: AuthViewModel?, state: FeedbackSink) {
    authViewModel?.resendEmail()
    state.submit(
        FeedbackMessage(
            ongoingTriggerId = "email-confirmation-resent",
            text = "Confirmation email resent.",
            dismissible = true,
            intent = FeedbackIntent.Success
        )
    )
}

/**
 * Only switches the settings view model to the Subscription destination.
 */
private fun DeleteAccount(account: SettingsViewModel) {
    account.select(SettingsDestination.Subscription)
}

/**
 * Always sets the dialog flag to true, never false.
 */
private fun showDialogFlag(addDialogVisibleState: MutableState<Boolean>) {
    writeDialogFlag(addDialogVisibleState, true)
}

/**
 * Opens the supporter dialog straight on the Offer page with false and no email, then marks it
 * visible.
 */
private fun openSupporterOffer(
    supporterDialogViewModel: SupporterDialogViewModel,
    supporterDialogVisible: MutableState<Boolean>
) {
    supporterDialogViewModel.showDialog(false, null, SupporterDialogPage.Offer)
    setSupporterDialogVisible(supporterDialogVisible, true)
}
