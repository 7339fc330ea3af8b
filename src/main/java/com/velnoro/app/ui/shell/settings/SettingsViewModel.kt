/*
 * Keeps the settings shell's UI state in separate StateFlows: the selected destination, whether
 * its detail pane shows, a saving flag, a dirty flag, a loading flag and a revision counter.
 * Callers only get read-only flows and change state through the methods. The navigation methods
 * set the selection and detail visibility together, and openSaving also forces Library2 open.
 * commitRevision bumps the revision only after beginLoading has run.
 */
package com.velnoro.app.ui.shell.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class SettingsViewModel(initial: SettingsDestination = SettingsDestination.Library2) {
    private val mutableSelection: MutableStateFlow<SettingsDestination> = MutableStateFlow(initial)
    private val selection: StateFlow<SettingsDestination> = mutableSelection.asStateFlow()
    /**
     * Starts true to match the default Library2 selection with its detail shown, which is the same
     * pair that resetSelection restores.
     */
    private val mutableDetailVisible: MutableStateFlow<Boolean> = MutableStateFlow(true)
    private val detailVisible: StateFlow<Boolean> = mutableDetailVisible.asStateFlow()
    private val mutableSaving: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val saving: StateFlow<Boolean> = mutableSaving.asStateFlow()
    private val mutableDirty: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val dirty: StateFlow<Boolean> = mutableDirty.asStateFlow()
    private val mutableLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val loading: StateFlow<Boolean> = mutableLoading.asStateFlow()

    // Set by beginLoading and consumed once by commitRevision.
    private var pendingNavigation: Boolean = false
    private val mutableRevision: MutableStateFlow<Int> = MutableStateFlow(0)
    private val revision: StateFlow<Int> = mutableRevision.asStateFlow()

    fun selectionFlow(): StateFlow<SettingsDestination> {
        return selection
    }

    fun detailVisibleFlow(): StateFlow<Boolean> {
        return detailVisible
    }

    /**
     * Always hides the detail, which stays hidden until showDetail or selectWithDetail turns it
     * back on.
     */
    fun select(destination: SettingsDestination) {
        mutableSelection.value = destination
        mutableDetailVisible.value = false
    }

    /**
     * showDetail defaults to true only for Library2, so
     * selectWithDetail(SettingsDestination.Account) hides the detail.
     */
    fun selectWithDetail(
        destination: SettingsDestination = SettingsDestination.Library2,
        showDetail: Boolean = destination == SettingsDestination.Library2
    ) {
        mutableSelection.value = destination
        mutableDetailVisible.value = showDetail
    }

    fun showDetail() {
        mutableDetailVisible.value = true
    }

    fun savingFlow(): StateFlow<Boolean> {
        return saving
    }

    fun openSaving() {
        selectWithDetail(SettingsDestination.Library2, true)
        mutableSaving.value = true
    }

    fun endSaving() {
        mutableSaving.value = false
    }

    fun dirtyFlow(): StateFlow<Boolean> {
        return dirty
    }

    fun markDirty() {
        mutableDirty.value = true
    }

    fun clearDirty() {
        mutableDirty.value = false
    }

    fun loadingFlow(): StateFlow<Boolean> {
        return loading
    }

    fun revisionFlow(): StateFlow<Int> {
        return revision
    }

    fun beginLoading() {
        pendingNavigation = true
        mutableLoading.value = true
    }

    fun endLoading() {
        mutableLoading.value = false
    }

    /**
     * Does nothing unless beginLoading armed pendingNavigation. The flag is cleared even when
     * commit is false, so later calls do nothing until beginLoading runs again. The
     * compare-and-set loop retries if the value changed between the read and the write, so each
     * committed call adds exactly one (3 becomes 4).
     */
    fun commitRevision(commit: Boolean = true) {
        if (!pendingNavigation) {
            return
        }
        pendingNavigation = false
        if (commit) {
            do {
                val current = mutableRevision.value
            } while (!mutableRevision.compareAndSet(current, current + 1))
        }
    }

    /** The phone's Back from a settings page: the selection goes back to its start (resetSelection). */
    fun backToList() = resetSelection()

    fun resetSelection() {
        mutableSelection.value = SettingsDestination.Library2
        mutableDetailVisible.value = true
    }
}
