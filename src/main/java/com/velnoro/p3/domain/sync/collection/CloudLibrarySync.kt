package com.velnoro.p3.domain.sync.collection

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.CollectionSourceParser
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import java.util.UUID
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps the library in step with the user's cloud library on the program's own server
 * ([CloudLibraryApi]). It syncs only for a signed-in supporter with cloud sync turned on: an empty
 * library here is filled from the cloud library (the first-device restore), a change here is
 * uploaded a few seconds after it is made, and a newer cloud library, saved by another device, is
 * pulled when nothing changed here. When both changed, this device's library is uploaded over it.
 * When the account signed in is not the one this device last synced with, the sync waits for the
 * user's choice ([CollectionSyncAccountSwitchGate]).
 */
class CloudLibrarySync(
    private val api: CloudLibraryApi,
    private val database: LibraryDatabase,
    private val session: AuthSession?,
    private val preferences: PreferencesRepository,
    private val settings: PreferenceFile,
    private val scope: CoroutineScope,
) : CollectionSync, CollectionProgressSource, CollectionSyncController, CollectionSyncQueue, CollectionSyncAccountSwitchGate {
    private val debug = MutableStateFlow(CollectionSyncDebugStatus())
    private val restore = MutableStateFlow(CollectionRestoreStatus())
    private val snapshots = MutableStateFlow<CollectionSnapshot?>(null)
    private val gate = MutableStateFlow<CollectionSyncAccountSwitchGate.GateState?>(null)
    private val runLock = Mutex()
    private var loop: Job? = null

    @Volatile
    private var paused = false

    override val syncDebugStatus: StateFlow<CollectionSyncDebugStatus> = debug.asStateFlow()

    override val status: Flow<CollectionRestoreStatus> = restore.asStateFlow()

    override fun snapshot(): StateFlow<CollectionSnapshot?> = snapshots.asStateFlow()

    override fun state(): Flow<CollectionSyncAccountSwitchGate.GateState?> = gate.asStateFlow()

    override fun currentDeviceId(): String =
        settings[DEVICE_ID] ?: UUID.randomUUID().toString().also { settings[DEVICE_ID] = it }

    /** Syncs now, again a few seconds after each change to the library, and every few minutes. */
    @OptIn(FlowPreview::class)
    override fun startSync() {
        paused = false
        if (loop?.isActive == true) return
        loop = scope.launch {
            launch {
                database.observe(*WATCHED) { Unit }
                    .drop(1)
                    // A change waits to be saved only where there is a cloud library to save it to.
                    .onEach { if (signedInSupporter() != null) debug.update { it.copy(hasBacklog = true) } }
                    .debounce(UPLOAD_DELAY)
                    .collect { runSync() }
            }
            while (isActive) {
                runSync()
                delay(PULL_INTERVAL)
            }
        }
    }

    override fun stop() {
        paused = true
        loop?.cancel()
        loop = null
    }

    override fun resume() = startSync()

    override fun retry() {
        debug.update { it.copy(failure = null) }
        if (loop?.isActive == true) scope.launch { runSync() } else startSync()
    }

    override suspend fun hasLibrary(): Boolean {
        val (account, token) = signedInSupporter() ?: return false
        return runCatching { api.fetch(account, token) != null }.getOrDefault(false)
    }

    override suspend fun syncIfNeeded(): Boolean {
        if (signedInSupporter() == null) return false
        val local = database.io { LibraryDocument.digest(LibraryDocument.read(database, settings)) }
        if (settings[VERSION] != null && local == settings[DIGEST]) return false
        scope.launch { runSync() }
        return true
    }

    override suspend fun runSync() {
        runLock.withLock {
            if (paused || gate.value != null) return
            val (account, token) = signedInSupporter() ?: return debug.update { it.copy(hasBacklog = false) }
            val linked = settings[LINKED_ACCOUNT]
            if (linked != null && linked != account) {
                gate.value = CollectionSyncAccountSwitchGate.GateState(signedInUid = linked, linkedUid = account)
                return
            }
            var restoring = false
            var owed = false
            try {
                debug.update { it.copy(phase = CollectionSyncDebugStatus.Phase.ONE_OFF_CHANGE, syncState = CollectionSyncState.Indeterminate) }
                val local = database.io { LibraryDocument.read(database, settings) }
                val changedHere = LibraryDocument.digest(local) != settings[DIGEST]
                val remote = api.fetch(account, token)
                val version = settings[VERSION]?.toLongOrNull() ?: 0L
                when {
                    remote == null -> if (!LibraryDocument.isEmpty(local) || linked != null) owed = !upload(account, token, 0L, local)
                    linked == null && LibraryDocument.isEmpty(local) -> {
                        restoring = true
                        pull(account, remote, firstDevice = true)
                    }
                    linked == null -> {
                        gate.value = CollectionSyncAccountSwitchGate.GateState(signedInUid = null, linkedUid = account)
                    }
                    remote.version > version && !changedHere -> {
                        restoring = true
                        pull(account, remote, firstDevice = false)
                    }
                    changedHere -> owed = !upload(account, token, remote.version, local)
                }
                debug.update { it.copy(phase = CollectionSyncDebugStatus.Phase.Idle, syncState = CollectionSyncState.Idle, failure = null, hasBacklog = owed) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (restoring) restore.value = CollectionRestoreStatus(CollectionRestorePhase.Failed)
                snapshots.value = null
                debug.update {
                    it.copy(
                        phase = CollectionSyncDebugStatus.Phase.Idle,
                        syncState = CollectionSyncState.Idle,
                        failure = CollectionSyncDebugStatus.Failure(e.message ?: e.toString(), retryable = true, isImport = restoring),
                    )
                }
            }
        }
    }

    override suspend fun applyChoice(choice: CollectionSyncAccountSwitchGate.Choice): Boolean {
        val held = gate.value ?: return false
        val (account, token) = signedInSupporter() ?: return false
        if (account != held.linkedUid) return false
        val remote = api.fetch(account, token)
        when (choice) {
            CollectionSyncAccountSwitchGate.Choice.KEEP_LOCAL_AND_UPLOAD -> {
                // Built on the cloud library's version, with no digest, so the next run uploads over it.
                settings[VERSION] = (remote?.version ?: 0L).toString()
                settings[DIGEST] = null
            }
            CollectionSyncAccountSwitchGate.Choice.REPLACE_FROM_CLOUD -> {
                if (remote == null) return false
                // Counted as unchanged here and behind the cloud library, so the next run pulls it.
                settings[VERSION] = "0"
                settings[DIGEST] = database.io { LibraryDocument.digest(LibraryDocument.read(database, settings)) }
            }
        }
        settings[LINKED_ACCOUNT] = account
        gate.value = null
        return true
    }

    /** The signed-in account and its token, when it may use the cloud library: a supporter with cloud sync on. */
    private suspend fun signedInSupporter(): Pair<String, String>? {
        if (!api.isConfigured || !preferences.isCollectionSyncEnabled()) return null
        val signedIn = session?.state?.value as? AuthState.ActiveSession ?: return null
        if (!session.hasSupporterAccess(false)) return null
        return signedIn.accountId to signedIn.accessToken()
    }

    /** False when another device saved first; the next run builds on its version. */
    private suspend fun upload(account: String, token: String, baseVersion: Long, local: JsonObject): Boolean =
        when (val result = api.save(account, token, baseVersion, currentDeviceId(), local)) {
            is CloudLibraryApi.SaveResult.Saved -> {
                saved(account, result.version, LibraryDocument.digest(local))
                true
            }
            is CloudLibraryApi.SaveResult.Conflict -> false
        }

    private suspend fun pull(account: String, remote: CloudLibraryApi.RemoteLibrary, firstDevice: Boolean) {
        val sources = LibraryDocument.rows(remote.content, LibrarySchema.SOURCE_INSTANCES)
        val snapshot = CollectionSnapshot(
            sourceTags = sources.mapNotNull { row ->
                val type = (row["type"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                CollectionSourceParser.format(type, (row["id"] as? JsonPrimitive)?.longOrNull)
            },
            trackCount = LibraryDocument.rows(remote.content, LibrarySchema.TRACKS).size,
            isFirstDevicePull = firstDevice,
            isRestoringFromRemote = true,
        )
        snapshots.value = snapshot
        restore.value = CollectionRestoreStatus(CollectionRestorePhase.Restoring)
        debug.update {
            it.copy(
                phase = if (firstDevice) CollectionSyncDebugStatus.Phase.FIRST_DEVICE_RESTORE else CollectionSyncDebugStatus.Phase.ONE_OFF_CHANGE,
                syncState = CollectionSyncState.InProgress(0f),
            )
        }
        val digest = database.io {
            LibraryDocument.write(database, settings, remote.content)
            LibraryDocument.digest(LibraryDocument.read(database, settings))
        }
        saved(account, remote.version, digest)
        debug.update { it.copy(syncState = CollectionSyncState.InProgress(1f)) }
        restore.value = CollectionRestoreStatus(CollectionRestorePhase.Completed)
        snapshots.value = snapshot.copy(isRestoringFromRemote = false, complete = true)
        snapshots.value = null
    }

    private fun saved(account: String, version: Long, digest: String) {
        settings[LINKED_ACCOUNT] = account
        settings[VERSION] = version.toString()
        settings[DIGEST] = digest
    }

    private companion object {
        /** Kept in the settings file: the account this device's library is synced with, the cloud version it builds on, and the digest of the library as last saved or pulled. */
        const val LINKED_ACCOUNT = "cloud_library_account"
        const val VERSION = "cloud_library_version"
        const val DIGEST = "cloud_library_digest"
        const val DEVICE_ID = "cloud_library_device_id"

        val WATCHED = arrayOf(
            LibrarySchema.SOURCE_INSTANCES, LibrarySchema.TRACKS, LibrarySchema.SOURCE_TRACKS, LibrarySchema.TAGS,
            LibrarySchema.TAG_ENTRIES, LibrarySchema.LINK_GROUPS, LibrarySchema.SAVED_FILTERS,
        )
        val UPLOAD_DELAY = 5.seconds
        val PULL_INTERVAL = 10.minutes
    }
}
