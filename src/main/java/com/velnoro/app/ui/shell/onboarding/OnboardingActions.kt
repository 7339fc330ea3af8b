/*
 * Defines the contract for an onboarding screen: one observable state flow plus commands to move
 * between steps, connect, retry or skip sources, manage file folders and handle exports. The
 * navigation and lifecycle callbacks default to empty bodies, so an implementation overrides only
 * the ones it reacts to. Every other command has no body and must be implemented.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.flow.StateFlow

interface OnboardingActions {
    val state: StateFlow<PreviewOnboardingUiState>

    fun onDismiss() {}
    fun onPrevious() {}
    fun onNext() {}
    fun onPause() {}
    fun onResume() {}
    fun onStart() {}

    fun setAnalyticsEnabled(isLoading: Boolean)
    fun startConnecting()
    fun goBack()
    fun setOnComplete(callback: () -> Unit)
    fun continueFromSupporter()
    fun updateRekordboxPath(path: String)
    fun updateBandcampUsername(path: String)
    fun unlockTangleLogin()
    fun activateDemoMode()
    fun addFileFolders(paths: List<String>)
    fun openFileFolder(id: Long)
    fun removeFileFolder(id: Long)
    fun cancelCurrentConnection()

    fun connectBandcamp(title: String?, message: String?, actionLabel: String?)
    fun connectCurrentSource()
    fun continueCurrentSource()
    fun retrySource(id: SourceId)
    fun skipCurrentSource()
    fun toggleSource(id: SourceId)
    fun retryCloudRestore()
    fun chooseITunesExport()
    fun refreshITunesExport()
    fun openMusicForITunesExport()
    fun openSystemSettings()
}
