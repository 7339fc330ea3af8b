package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.status.OnboardingStatus
import com.velnoro.p3.domain.sync.collection.CollectionRestoreStatus
import com.velnoro.tangle.platform.AuthResult
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.screens.sources.FileSourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Source, sync and auth operations used by onboarding; members with bodies give fallbacks an
 * implementation may override.
 */
interface OnboardingSourceRepository {
    fun observeSyncEnabled(): StateFlow<Boolean>
    fun setSyncEnabled(enabled: Boolean)
    fun getSourceState(sourceId: SourceId): AuthState
    fun observeSource(sourceId: SourceId): Flow<AuthState>
    /**
     * Defaults to not ready and not failed, so a plain implementation never reports either state.
     */
    fun isReady(): Boolean = false
    fun hasFailed(): Boolean = false
    suspend fun getStatusMessage(): String? = null
    fun isSyncing(): Boolean
    fun isOffline(): Boolean = false
    /**
     * Without an override the next step is always SyncCancelled.
     */
    suspend fun getNextStep(): SourceSyncState = SourceSyncState.Cancelled
    /**
     * The default emits one empty restore status and then completes.
     */
    fun observeCollection(): Flow<CollectionRestoreStatus?> = flowOf(CollectionRestoreStatus())
    fun getCurrentAccountId(): String? = null
    fun getSyncStates(): StateFlow<Map<Source, SyncState>>
    fun isLoggedIn(): Boolean
    fun reset()
    fun createAuthController(scope: CoroutineScope): AuthViewModel?
    suspend fun prepareSource(sourceId: SourceId)
    suspend fun submitCode(code: String): Result<Unit>
    suspend fun signInWithCredentials(
        serverUrl: String?,
        username: String?,
        password: String?
    ): AuthResult
    suspend fun fetchRekordboxLibrary(accountId: String): RekordboxLibrary?
    fun setActiveAccount(accountId: String)
    /** Whether the folder at [accountId] can be opened on this machine. */
    fun isSyncingAccount(accountId: String): Boolean
    suspend fun addFileSource(
        sourceId: String,
        displayName: String,
        fileType: FileSourceType,
    ): Source.File?
    suspend fun findFileSourceById(id: Long): Source.File?
    suspend fun findSource(id: SourceId): Source?
    /** Hands a source to the sync service. */
    suspend fun saveSource(source: Source)
    suspend fun deleteSource(source: Source)
    suspend fun restoreBackup(accountId: String): RestoreResult?
    suspend fun hasStoragePermission(): Boolean
    /**
     * Whether a source row qualifies as the current onboarding attempt.
     */
    fun isCurrentOnboardingAttempt(sourceId: SourceId): Boolean = false
    /**
     * Whether [sourceId] is mid-sync, so the user must wait for it to finish
     * before logging into another source. Defaults to [isSyncing].
     */
    fun isSourceLocked(sourceId: String): Boolean = isSyncing()
    /**
     * Whether the backend can undo onboarding of this source before login completes.
     */
    fun isSourceRemovable(sourceId: SourceId): Boolean = false
    /**
     * The default emits only null, meaning no known progress.
     */
    fun observeProgress(): Flow<Float?> = flowOf(null)
    /**
     * Both default to doing nothing.
     */
    fun refresh() { }
    fun clearError() { }
    /**
     * Loads the first [count] images for the learn-more preview.
     */
    suspend fun loadPreviewImages(count: Int): List<ImageItem>?
    /**
     * Registers the listener called when onboarding completes, e.g. from [finishOnboarding].
     */
    fun setOnCompleteListener(listener: () -> Unit)
    /**
     * Completion should reach the listener set through setOnCompleteListener.
     */
    suspend fun finishOnboarding()
    suspend fun getSourceCount(): Int
    fun selectSource(sourceId: SourceId)
    fun pinSource(sourceId: SourceId)
    fun unpinSource(sourceId: SourceId)
    /**
     * Both default to false, so setup counts as incomplete and no migration is requested.
     */
    suspend fun hasCompletedSetup(): Boolean = false
    suspend fun needsMigration(): Boolean = false
    suspend fun verifySourceFile(file: Source.File): Boolean
    /** Persists the user-set nickname for the source. */
    fun setSourceAlias(sourceId: SourceId, alias: String?)
    suspend fun loadStatus(): OnboardingStatus
    fun close()
}
