/*
 * Shows the connect dialog and the standalone Funkwhale sign-in dialog based on the screen state,
 * sending each user action to a MusicServersViewModel method. Both dialogs receive one shared set
 * of sign-in callbacks.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import androidx.compose.runtime.Composable

/**
 * Wires the connect / Funkwhale-sign-in dialogs to [MusicServersViewModel] and the screen's presentational state.
 *
 * @param onOpenBandcamp opens Bandcamp from the connect dialog.
 */
@Composable
fun MusicServerConnectDialogs(
  viewModel: MusicServersViewModel,
  state: MusicServersScreenState,
  onOpenBandcamp: () -> Unit,
) {
  // Built before either dialog so that the connect dialog and the standalone sign-in dialog call
  // the same view-model methods.
  val signInActions =
    FunkwhaleSignInActions(
      onCancel = viewModel::cancelSignIn,
      onOpenAgain = viewModel::openSignInPage,
      onTryAgain = viewModel::retrySignIn,
      onContinueWithoutUploads = viewModel::resumePendingSignIn,
      onDismiss = viewModel::dismissSignInError,
    )

  // Composed only while state.connect is non-null. The dialog also receives funkwhaleSignIn, which
  // may be null.
  state.connect?.let { connect ->
    MusicServerConnectDialog(
      state = connect,
      actions =
        MusicServerConnectActions(
          onAddressChange = { viewModel.onAddressChange(it) },
          onContinue = viewModel::submitServerConnect,
          onBack = viewModel::showSignInStep,
          onUsernameChange = { viewModel.onUsernameChange(it) },
          onTokenChange = { viewModel.onTokenChange(it) },
          onOwnsLibraryChange = { viewModel.onOwnsLibraryChange(it) },
          onConnect = viewModel::submitDetails,
          onCancel = viewModel::clearPendingSignIn,
          onOpenBandcamp = onOpenBandcamp,
          onAddAnotherAccount = viewModel::showDetailsStep,
          onOpenExisting = viewModel::selectExistingAccount,
        ),
      signIn = state.funkwhaleSignIn,
      signInActions = signInActions,
    )
  }

  // Requires a non-null source as well as non-null sign-in state. This check is independent of the
  // connect block, so both dialogs can be composed together.
  state.funkwhaleSignIn?.takeIf { it.source != null }?.let { signIn ->
    FunkwhaleSignInDialog(state = signIn, actions = signInActions)
  }
}
