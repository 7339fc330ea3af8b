/*
 * Maps collection-restore statuses onto the onboarding cloud-import phase in the view model's UI
 * state, and refreshes the profile name once the restore completes.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.sync.collection.CollectionRestorePhase
import com.velnoro.p3.domain.sync.collection.CollectionRestoreStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CollectionRestoreCollector(
    private val viewModel: OnboardingViewModel2,
) : FlowCollector<CollectionRestoreStatus> {
    override suspend fun emit(value: CollectionRestoreStatus) {
        val currentImport = viewModel.uiState.value.cloudImport
        // Ready is terminal: once reached, later statuses, even Failed, are ignored.
        if (currentImport?.phase == OnboardingCloudImportPhase.Ready) {
            return
        }
        val phase = when (value.phase) {
            CollectionRestorePhase.Preparing -> OnboardingCloudImportPhase.Preparing
            CollectionRestorePhase.Restoring -> OnboardingCloudImportPhase.Importing
            CollectionRestorePhase.Completed -> OnboardingCloudImportPhase.Ready
            // Idle counts as Failed, so a restore that drops back to idle shows an error.
            CollectionRestorePhase.Failed,
            CollectionRestorePhase.Idle -> OnboardingCloudImportPhase.Failed
        }
        // The previous fraction is carried over, because this status's own progress is not read
        // here.
        viewModel.uiState.update { it.copy(cloudImport = OnboardingCloudImport(phase = phase, fraction = it.cloudImport?.fraction)) }
        if (phase == OnboardingCloudImportPhase.Ready) {
            viewModel.updateProfileName()
        }
    }
}
