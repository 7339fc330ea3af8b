package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.tangle.platform.AuthState
import com.velnoro.app.ui.shell.settings.BandcampFullAccessErrorMessages
import com.velnoro.app.ui.shell.settings.BandcampProfileErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OnboardingViewModel(
  private val repository: OnboardingSourceRepository,
  private val scope: CoroutineScope,
  private val filesById: Map<Long, Source.File>,
  private val imageItems: List<ImageItem>,
) : OnboardingActions {

  private val _state = MutableStateFlow(
    PreviewOnboardingUiState(
      imageLibraries = imageItems.map { it.toLibrary() },
    ),
  )
  /**
   * Insertion order is kept and adding a source twice has no effect.
   */
  private val connectedSources = LinkedHashSet<SourceId>()

  // Collects the state of the source being connected; replaced on every new connect.
  private var collectionJob: Job? = null

  private fun connectSource(id: SourceId) {
    repository.pinSource(id)
    if (repository.getSourceState(id) is AuthState.Connected) {
      // Already connected: ask the user to continue.
      _state.update {
        it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.NeedsContinue))
      }
    } else {
      _state.update {
        it.copy(
          sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Connecting),
          permissionOffSources = it.permissionOffSources - id,
        )
      }
      // A session counts only when it is still valid. An expired session is treated as no session,
      // so the sign-in request below is broadcast.
      val existing = (repository.getSourceState(id) as? AuthState.Session)
        ?.takeIf { it.isValid }
      val needSignIn = existing == null
      // Only one source is observed at a time. Cancelling the previous collection keeps a source
      // left half-connected from writing statuses after a new connect starts.
      collectionJob?.cancel()
      collectionJob = scope.launch {
        // collectLatest drops the handling of an older state as soon as a newer one arrives, so
        // only the latest state is applied.
        repository.observeSource(id).collectLatest { sourceState ->
          when (sourceState) {
            is SourceLoadState.NeedsSignIn -> {
              if (needSignIn) broadcast(OnboardingEvent.RequestSignIn(id))
            }
            is SourceLoadState.UsernameRequired -> {
              sourceState.onCodeSubmitted?.let { setUsernameSubmitCallback(id, it) }
              if (needSignIn && existing != null) {
                launch { repository.submitCode(existing.code) }
              } else {
                _state.update {
                  it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.NeedUsername))
                }
              }
            }
            is SourceLoadState.Connecting -> {
              _state.update {
                OnboardingMappings.markSourceConnected(it, id)
              }
            }
            is SourceLoadState.Connected -> {
              connectedSources.add(id)
              // While still on the sources step, a connected source waits for the user to
              // continue. On any later step it is marked connected and resynced straight away.
              if (_state.value.currentStep == OnboardingStep.SOURCES) {
                _state.update {
                  it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.NeedsContinue))
                }
              } else {
                _state.update {
                  OnboardingMappings.markSourceConnected(it, id)
                }
                resyncSource(id)
              }
            }
            is SourceLoadState.Available -> {
              _state.update {
                OnboardingMappings.markSourceConnected(it, id)
              }
            }
            is SourceLoadState.Failed -> {
              _state.update {
                OnboardingMappings.markSourceFailed(it, id, sourceState.error)
              }
            }
            is SourceLoadState.PermissionDenied -> {
              _state.update {
                // The failure is recorded first. The source is then added to the permission-off
                // set taken from the state before the update, so it is not re-added on top of that
                // change.
                OnboardingMappings.markSourceFailed(it, id, sourceState.message)
                  .copy(permissionOffSources = it.permissionOffSources + id)
              }
            }
            is SourceLoadState.Idle -> Unit
          }
        }
      }
      scope.launch {
        repository.deleteSource(id)
      }
    }
  }

  override fun showError(profileName: String?, accessToken: String?, accessSecret: String?) {
    val current = getState().value.sourceSetup[SourceId.BANDCAMP] ?: SourceFormState()
    // Ignore repeated taps while a validation is still running.
    if (current.bandcampValidating) return
    val hasCookie = !profileName.isNullOrBlank()
    val hasFullAccess = !accessToken.isNullOrBlank() && !accessSecret.isNullOrBlank()
    // With neither a profile name nor a complete token/secret pair there is nothing to validate.
    if (!hasCookie && !hasFullAccess) return

    scope.launch {
      repository.selectSource(SourceId.BANDCAMP)
      _state.update { state ->
        state.copy(
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) {
            it.copy(bandcampError = null, bandcampValidating = true, bandcampFullAccessError = null)
          },
        )
      }

      val result = repository.signInWithCredentials(profileName, accessToken, accessSecret)
      if (result.isConnected) {
        connectedSources.add(SourceId.BANDCAMP)
      }

      _state.update { state ->
        val nextStatuses = if (result.isConnected) {
          state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Synced)
        } else {
          state.sourceStatuses
        }
        val nextSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { form ->
          // The entered profile only counts as validated when it was given and accepted.
          val validatedUsername = profileName?.trim()
            ?.takeIf { hasCookie && result.profileError == null }
            ?: form.bandcampValidatedUsername
          form.copy(
            bandcampValidatedUsername = validatedUsername,
            bandcampError = result.profileError?.let { BandcampProfileErrorMessages.messageFor(it) },
            bandcampValidating = false,
            bandcampFullAccessConnected = form.bandcampFullAccessConnected ||
              hasFullAccess && result.fullAccessError == null,
            bandcampFullAccessError = result.fullAccessError?.let { BandcampFullAccessErrorMessages.messageFor(it) },
          )
        }
        state.copy(sourceStatuses = nextStatuses, sourceSetup = nextSetup)
      }
    }
  }

  private suspend fun updateProfileName() {
    val form = getState().value.sourceSetup[SourceId.BANDCAMP] ?: SourceFormState()
    val name = form.bandcampUsername.trim()
    // A blank name only clears the old error. Nothing is submitted and the step does not advance.
    if (name.isBlank()) {
      _state.update {
        it.copy(
          sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.BANDCAMP) { f ->
            f.copy(bandcampError = null)
          },
        )
      }
      return
    }
    // A name that was already accepted skips the lookup and just moves to the next step.
    if (form.bandcampValidatedUsername == name) {
      advanceToNext()
      return
    }

    repository.selectSource(SourceId.BANDCAMP)

    _state.update {
      it.copy(
        sourceStatuses = it.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Connecting),
        sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.BANDCAMP) { f ->
          f.copy(bandcampError = null)
        },
      )
    }

    val connectError = repository.submitCode(name)
    // surface only when we're still connecting
    if (getState().value.sourceStatuses[SourceId.BANDCAMP] !is PreviewSourceStatus.Connecting) return

    if (connectError.isSuccess) {
      connectedSources.add(SourceId.BANDCAMP)
      resyncSource(SourceId.BANDCAMP)
      _state.update { state ->
        state.copy(
          sourceStatuses = state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Synced),
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { f ->
            f.copy(bandcampValidatedUsername = name)
          },
        )
      }
      advanceToNext()
    } else {
      _state.update { state ->
        state.copy(
          sourceStatuses = state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Failed),
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { f ->
            f.showLookupError(connectError)
          },
        )
      }
    }
  }

  private val mutex = Mutex()

  private suspend fun loadItunesLibrary() {
    repository.selectSource(SourceId.ITUNES)
    _state.update {
      it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Connecting))
    }
    // The mutex lets only one loadSource run at a time. Overlapping taps wait instead of loading
    // in parallel.
    val loaded = mutex.withLock { loadSource(SourceId.ITUNES) }
    // Same guard as for Bandcamp. A result that arrives after the status left Connecting is
    // ignored.
    if (getState().value.sourceStatuses[SourceId.ITUNES] !is PreviewSourceStatus.Connecting) return
    if (loaded) {
      connectedSources.add(SourceId.ITUNES)
      // Unpinned only after a successful load. On failure the source stays pinned and carries the
      // error alias.
      repository.unpinSource(SourceId.ITUNES)
      _state.update {
        it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Synced))
      }
      advanceToNext()
    } else {
      repository.setSourceAlias(SourceId.ITUNES, "Could not read the iTunes library.")
      _state.update {
        it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Error))
      }
    }
  }

}
