/*
 * Presents the file sources a user has connected and lets the screen connect, edit, sync,
 * disconnect and live-sync them. Three collectors are started at construction and feed one
 * ScreenState flow. The source list comes from the repository with removable types excluded. The
 * completed-sync ids come from the sync service, and live-sync flags come from the optional
 * live-sync repository. Actions first read either the repository or the current state, then hand
 * work to the sync service, the live-sync controller or analytics. No action awaits the
 * collectors.
 */
package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.DefaultTagId
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.isRemovable
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.live.LiveSyncChecker
import com.velnoro.p3.domain.sync.live.LiveSyncController
import com.velnoro.p3.domain.sync.live.LiveSyncRepository
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The live-sync dependencies are nullable, and each method that uses them does nothing with them
 * when they are absent.
 */
class FilesSourceViewModel constructor(
    private val repository: SourceRepository,
    private val tagResolver: TagRepository,
    private val syncService: BackgroundSyncService,
    private val analytics: AnalyticsTracker,
    private val liveSyncSource: LiveSyncRepository?,
    private val liveSyncController: LiveSyncController?,
) : ViewModel() {
    /**
     * Starts with an empty source list and default flags, so the screen renders before any
     * collector has emitted.
     */
    private val mutableState: MutableStateFlow<FilesSourceViewModel.ScreenState> = MutableStateFlow(
        FilesSourceViewModel.ScreenState(fileSourceInstances = emptyList()),
    )

    val state: StateFlow<FilesSourceViewModel.ScreenState> = mutableState.asStateFlow()

    /**
     * Each call launches its own collector in viewModelScope, and the order between them does not
     * matter. If liveSyncSource is null, observeLiveSync returns early, so liveSyncAvailable stays
     * false and liveStatus returns null for every file.
     */
    init {
        observeSources()
        observeSyncState()
        observeLiveSync()
    }

    /**
     * Entries that parsePath turns into null are dropped silently. The result holds the paths of
     * the entries whose source could not be created, not the paths that succeeded.
     */
    suspend fun resolveSelectedPaths(paths: List<String>): List<String> = syncSelectedFolders(
        paths.mapNotNull { parsePath(it) },
    ).map { it.path }

    /**
     * Syncs each entry, creating a local folder source for paths that are not known yet.
     * Returns the entries whose source could not be created.
     */
    suspend fun syncSelectedFolders(
        entries: List<DroppedFileImportEntry>,
    ): List<DroppedFileImportEntry> {
        // Returns before reading the repository, so an empty input costs no repository read.
        if (entries.isEmpty()) return emptyList()
        val all = repository.observeAll().first()
        // Takes a single snapshot of the repository. Removable file types are left out of the
        // lookup, so a dropped path that matches only a removable source gets a new LocalFolder
        // source instead of a sync.
        val byPath = all
            .mapNotNull { info -> info.source as? Source.File }
            .filterNot { it.type.isRemovable() }
            .associateBy { normalizePath(it.rootPath) }
        val failures = ArrayList<DroppedFileImportEntry>()
        val seen = HashSet<String>()
        for (entry in entries) {
            val normalized = normalizePath(entry.path)
            // An entry whose normalized path has already been handled is skipped. This happens
            // even when the earlier entry failed, so it is neither synced nor added to failures.
            if (!seen.add(normalized)) {
                continue
            }
            val existing = byPath[normalized]
            if (existing != null) {
                syncService.syncFile(existing)
                continue
            }
            // New sources are always created as LocalFolder with no default tags. The stored root
            // path is the normalized form, which keeps later lookups in byPath consistent.
            val created = connectSource(
                name = entry.name,
                path = normalizePath(entry.path),
                defaultTagIds = emptyList(),
                type = FileSourceType.LocalFolder,
            )
            // A failed creation is reported to the caller rather than thrown, and the loop goes on
            // with the remaining entries.
            if (created == null) {
                failures.add(entry)
                continue
            }
            syncService.syncFile(created)
        }
        return failures
    }

    /**
     * Emits a started event, then exactly one connected or failed event per call. It returns null
     * when the repository's create call fails. It also returns null when the default tags cannot
     * be saved through upsert.
     */
    private suspend fun connectSource(
        name: String,
        path: String,
        defaultTagIds: List<DefaultTagId>,
        type: FileSourceType,
    ): Source.File? {
        analytics.track("platform.connect_started", mapOf("platform" to "file"))
        val either =
            when (type) {
                FileSourceType.LocalFolder -> repository.createLocalFolder(name, path)
                FileSourceType.ExternalHarddrive ->
                    repository.createExternalHarddrive(
                        name = name,
                        rootPath = path,
                    )
                FileSourceType.USB -> repository.createUSB(name = name, rootPath = path)
                FileSourceType.CD -> repository.createCD(name = name, rootPath = path)
            }
        val created: Source.File? = either.getOrNull()

        if (created == null) {
            analytics.track(
                "platform.connect_failed",
                mapOf("platform" to "file", "error_domain" to "filesystem"),
            )
            return null
        }

        // With no default tags the created source is returned as is. Otherwise the tags are
        // applied and written back, and that write must succeed before the connection counts as
        // successful.
        if (defaultTagIds.isEmpty()) {
            analytics.track("platform.connected", mapOf("platform" to "file"))
        } else {
            val withDefaults = created.withTags(defaultTagIds)
            if (repository.upsert(withDefaults).isLeft()) {
                analytics.track(
                    "platform.connect_failed",
                    mapOf("platform" to "file", "error_domain" to "filesystem"),
                )
                return null
            }
            analytics.track("platform.connected", mapOf("platform" to "file"))
        }
        return created
    }

    /**
     * Rewrites an existing source instead of creating one. The id comes from the stored source,
     * while name, path and type come from the arguments, so the type can change. It does nothing
     * if the id is unknown or does not belong to a file source.
     */
    fun addSource(
        id: Long,
        name: String,
        path: String,
        tags: List<Tag>,
        type: FileSourceType,
    ) {
        viewModelScope.launch {
            val f = repository.get(id)?.source as? Source.File ?: return@launch
            val newSource: Source.File =
                when (type) {
                    FileSourceType.LocalFolder ->
                        Source.File.LocalFolder(
                            id = f.id,
                            name = name,
                            rootPath = path,
                            defaultTagIds = f.defaultTagIds,
                        )

                    FileSourceType.ExternalHarddrive ->
                        Source.File.ExternalHarddrive(
                            id = f.id,
                            name = name,
                            rootPath = path,
                            defaultTagIds = f.defaultTagIds,
                        )

                    FileSourceType.USB ->
                        Source.File.USB(
                            id = f.id,
                            name = name,
                            rootPath = path,
                            defaultTagIds = f.defaultTagIds,
                        )

                    FileSourceType.CD ->
                        Source.File.CD(
                            id = f.id,
                            name = name,
                            rootPath = path,
                            defaultTagIds = f.defaultTagIds,
                        )
                }
            // withTags replaces the defaultTagIds copied from the stored source with the ids
            // derived from the given tags.
            syncService.updateSource(newSource.withTags(tags.map { DefaultTagId.from(it) }))
        }
    }

    fun toggleFileSync(
        id: Long,
        enabled: Boolean,
    ) {
        // Works only on sources already in the current state, which excludes removable types. An
        // unknown id or a missing controller makes the call do nothing and track nothing.
        val controller = liveSyncController ?: return
        val file = mutableState.value.fileSourceInstances.find { it.id == id } ?: return
        controller.setFileEnabled(file, enabled)
        analytics.track("live_sync.file_toggled", mapOf("enabled" to enabled))
    }

    fun disconnectSource(id: Long) {
        viewModelScope.launch {
            val info = repository.get(id) ?: return@launch
            // Live sync is switched off for the id before the source is removed, so the live-sync
            // repository keeps no enabled entry for it.
            liveSyncSource?.setEnabled(id, enabled = false)
            syncService.removeSource(info.source)
        }
    }

    fun syncSource(id: Long) {
        viewModelScope.launch {
            val instance = repository.get(id)?.source as? Source.File
            if (instance != null) {
                syncService.syncFile(instance)
            } else {
                AppLogger.instance.warning("FileSourceViewModel") {
                    "Instance not found: $id"
                }
            }
        }
    }

    /**
     * Syncs every listed file whose id is not in syncingInstanceIds. That set holds the ids whose
     * last state is Completed, so only files not yet completed are synced again.
     */
    fun syncUnselectedFiles() {
        viewModelScope.launch {
            val selected = mutableState.value.syncingInstanceIds
            val selectedFiles = mutableState.value.fileSourceInstances
            for (file in selectedFiles) {
                if (file.id !in selected) {
                    syncService.syncFile(file)
                }
            }
        }
    }

    private fun observeSources() {
        viewModelScope.launch {
            repository
                .observeAll()
                .map { infos ->
                    infos
                        .mapNotNull { it.source as? Source.File }
                        .filterNot { it.type.isRemovable() }
                }.collect { files ->
                    val allTags: Map<Long, List<Tag>> =
                        files.associate { file ->
                            file.id to
                                tagResolver
                                    .resolveDefaultTags(file.defaultTagIds)
                                    .getOrNull()
                                    .orEmpty()
                        }
                    // Tag resolution failures give an empty list for that file instead of failing
                    // the whole emission. Both fields are updated together, so the tags map always
                    // matches the listed files.
                    mutableState.update { it.copy(fileSourceInstances = files, resolvedDefaultTags = allTags) }
                }
        }
    }

    private fun observeSyncState() {
        viewModelScope.launch {
            // Only file sources in the Completed state count. Every other state, and every
            // non-file source, is left out of the set.
            syncService.syncStates().collect { states ->
                val syncing =
                    states
                        .filter { (source, s) ->
                            source is Source.File &&
                                s is SyncState.Completed
                        }.keys
                        .map { it.id }
                        .toSet()
                mutableState.update { it.copy(syncingInstanceIds = syncing) }
            }
        }
    }

    private fun observeLiveSync() {
        val source = liveSyncSource ?: return
        viewModelScope.launch {
            // combine emits only after both flows have produced a value, so the live-sync fields
            // keep their defaults until then.
            combine(
                source.isEnabledFlow(),
                source.instanceIdsFlow(),
            ) { enabled, ids -> enabled to ids }
                .collect { (enabled, ids) ->
                    mutableState.update {
                        it.copy(liveSyncAvailable = enabled, liveInstanceIds = ids)
                    }
                }
        }
    }

    /**
     * selectedPath and importStatus are never set by this view model and keep their defaults.
     */
    data class ScreenState constructor(
        val fileSourceInstances: List<Source.File>,
        val resolvedDefaultTags: Map<Long, List<Tag>> = emptyMap(),
        val selectedPath: String? = null,
        val importStatus: SyncState? = null,
        val syncingInstanceIds: Set<Long> = emptySet(),
        val liveSyncAvailable: Boolean = false,
        val liveInstanceIds: Set<Long> = emptySet(),
    ) {
        /**
         * Flattens the tag lists of all files, so a tag shared by several files appears once per
         * file.
         */
        val allTags: List<Tag>
            get() = resolvedDefaultTags.values.flatten()

        val files: List<Source.File> get() = fileSourceInstances

        val syncingIds: Set<Long> get() = syncingInstanceIds

        fun isSyncing(id: Long): Boolean = syncingInstanceIds.contains(id)

        fun getTagsFor(id: Long): List<Tag> = resolvedDefaultTags[id].orEmpty()

        /**
         * Returns whether the file is currently live-synced.
         * Returns null when live sync is unavailable or the file is not live-capable.
         */
        fun liveStatus(file: Source.File): Boolean? =
            if (!liveSyncAvailable || !LiveSyncChecker.isLiveCapable(file)) null
            else file.id in liveInstanceIds
    }
}
