package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.flow.StateFlow

interface OnboardingActions {
    val state: StateFlow<PreviewOnboardingUiState>

    /**
     * Members with empty bodies are optional hooks. Implementers must supply every other member.
     */
    fun onDismiss() {}
    fun onPrevious() {}
    fun onNext() {}
    fun onPause() {}
    fun onResume() {}
    fun onStart() {}

    fun setLoading(isLoading: Boolean)
    fun onBack()
    fun onSkip()
    /**
     * Registers the callback to run on completion.
     */
    fun setOnComplete(callback: () -> Unit)
    fun onRequestPermission()
    fun onFolderChosen(path: String)
    fun onPathSelected(path: String)
    fun onCancel()
    fun onImport()
    fun onFilesSelected(paths: List<String>)
    fun removeItem(id: Long)
    fun onItemClicked(id: Long)
    fun onOpenSettings()

    /**
     * All arguments are nullable, so callers may omit any part of the error.
     */
    fun showError(title: String?, message: String?, actionLabel: String?)
    fun onRetry()
    fun onFinish()
    fun removeSource(id: SourceId)
    fun onContinue()
    fun selectSource(id: SourceId)
}
