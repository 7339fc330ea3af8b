package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.Source
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersScreenState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Narrow projection of [MusicServersScreenState] for the onboarding sources step.
 *
 * Watches the server list (once loading has finished) and whether a connect or
 * Funkwhale sign-in surface is open.
 */
internal class OnboardingSourcesState(
  val servers: Flow<List<Source.OpenSubsonic>>,
  val connectOpen: Flow<Boolean>,
  val openConnect: () -> Unit,
) {
  companion object {
    /**
     * Both flows share one source; distinctUntilChanged suppresses unrelated state changes.
     */
    fun create(
      flow: StateFlow<MusicServersScreenState>,
      openConnect: () -> Unit,
    ): OnboardingSourcesState =
      OnboardingSourcesState(
        servers =
          flow
            .filter { !it.isLoading }
            .map { state -> state.servers.map { it.source } }
            .distinctUntilChanged(),
        connectOpen =
          flow
            .map { it.connect != null || it.funkwhaleSignIn != null }
            .distinctUntilChanged(),
        openConnect = openConnect,
      )
  }
}
