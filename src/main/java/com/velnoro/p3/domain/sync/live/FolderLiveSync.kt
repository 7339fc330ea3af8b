package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncService
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live sync of the folder sources: the folders switched on (kept in the settings file) are watched
 * with their subfolders, and a folder whose files change is synced once the changes have settled
 * for [settleMillis]. Live sync as a whole is on unless the settings say otherwise. Each such sync
 * goes into the history ([LiveSyncFeed]) with the files that came and went.
 */
class FolderLiveSync(
    private val settings: PreferenceFile,
    private val sources: SourceRepository,
    private val syncService: BackgroundSyncService,
    private val scope: CoroutineScope,
    private val settleMillis: Long = 1500,
) : LiveSyncRepository, LiveSyncController, LiveSyncFeed, LiveSyncConfig {
    private val history = MutableStateFlow<List<LiveSyncItem>>(emptyList())

    init {
        scope.launch { watch() }
    }

    override fun isEnabledFlow(): Flow<Boolean> = settings.observe(ENABLED).map { it?.toBooleanStrictOrNull() ?: true }

    override fun instanceIdsFlow(): Flow<Set<Long>> = settings.observe(SOURCES).map(::ids)

    override fun setEnabled(id: Long, enabled: Boolean) {
        val ids = ids(settings[SOURCES])
        settings[SOURCES] = (if (enabled) ids + id else ids - id).joinToString(",")
    }

    override fun setFileEnabled(file: Source.File, enabled: Boolean) = setEnabled(file.id, enabled)

    /** The live folders that can be watched, while live sync is on. */
    private fun liveFolders(): Flow<List<SourceInfoFile>> =
        combine(isEnabledFlow(), instanceIdsFlow(), sources.observeAll()) { enabled, ids, all ->
            if (!enabled) emptyList() else all.mapNotNull { info ->
                (info.source as? Source.File)?.takeIf { it.id in ids && LiveSyncChecker.isLiveCapable(it) }
                    ?.let { SourceInfoFile(it, info.lastSuccessfulSyncAt != null) }
            }
        }

    private data class SourceInfoFile(val file: Source.File, val synced: Boolean)

    override fun observeEnabledSourceTypes(): Flow<Set<SourceType>> = liveFolders().map { f -> f.map { it.file.type }.toSet() }

    override fun observeSyncedSourceTypes(): Flow<Set<SourceType>> =
        liveFolders().map { f -> f.filter { it.synced }.map { it.file.type }.toSet() }

    override fun setSourceTypeEnabled(type: SourceType, enabled: Boolean) {
        scope.launch {
            sources.observeAll().first().mapNotNull { it.source as? Source.File }.filter { it.type == type }
                .forEach { setEnabled(it.id, enabled) }
        }
    }

    override fun observeFeedItems(limit: Int): Flow<List<LiveSyncItem>> = history.map { it.take(limit) }

    /** Syncs every live folder now: a folder is read whole, so any time since is caught up. */
    override suspend fun syncSinceMillis(sinceMillis: Long): SyncOutcome {
        val folders = liveFolders().first().map { it.file }
        if (folders.isEmpty()) return SyncOutcome.SyncOutcomeIdle
        folders.forEach(syncService::startSync)
        return SyncOutcome.SyncOutcomeSucceeded(if (folders.size == 1) "Syncing 1 folder." else "Syncing ${folders.size} folders.")
    }

    private fun ids(value: String?): Set<Long> = value.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

    /** Watches the live folders; each change to the setting or the sources starts the watch again. */
    private suspend fun watch() {
        liveFolders().map { f -> f.map { it.file } }.distinctUntilChanged().collectLatest { folders ->
            if (folders.isEmpty()) return@collectLatest
            withContext(Dispatchers.IO) {
                FileSystems.getDefault().newWatchService().use { watcher -> watchFolders(watcher, folders) }
            }
        }
    }

    private suspend fun watchFolders(watcher: WatchService, folders: List<Source.File>) {
        val roots = folders.associateBy { File(it.rootPath).absoluteFile.toPath() }
        val keys = HashMap<Any, Path>()
        fun register(dir: File) = dir.walkTopDown().filter { it.isDirectory }.forEach {
            keys[it.toPath().register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it.toPath()
        }
        roots.keys.map { it.toFile() }.filter { it.isDirectory }.forEach(::register)
        val changed = HashMap<Source.File, Long>()
        // The files that came (0) and went (1) in each changed folder since its last sync.
        val counts = HashMap<Source.File, IntArray>()
        while (kotlinx.coroutines.currentCoroutineContext().isActive) {
            val key = watcher.poll(250, TimeUnit.MILLISECONDS)
            if (key != null) {
                val dir = keys[key]
                key.pollEvents().forEach { event ->
                    val path = dir?.let { it.resolve(event.context() as? Path ?: it) } ?: return@forEach
                    if (event.kind() == ENTRY_CREATE && path.toFile().isDirectory) register(path.toFile())
                    roots.entries.firstOrNull { path.startsWith(it.key) }?.let {
                        changed[it.value] = System.currentTimeMillis()
                        val count = counts.getOrPut(it.value) { IntArray(2) }
                        if (event.kind() == ENTRY_CREATE && path.toFile().isFile) count[0]++
                        if (event.kind() == ENTRY_DELETE) count[1]++
                    }
                }
                key.reset()
            }
            val settled = changed.filterValues { System.currentTimeMillis() - it >= settleMillis }.keys
            settled.forEach { folder ->
                changed.remove(folder)
                val count = counts.remove(folder) ?: IntArray(2)
                syncService.startSync(folder)
                val now = System.currentTimeMillis()
                history.update { items ->
                    listOf(
                        LiveSyncItem(
                            id = (items.firstOrNull()?.id ?: 0) + 1,
                            title = File(folder.rootPath).name,
                            kind = LiveSyncWriteKind.INCOMING_TRACKS_CHANGED,
                            source = folder.type,
                            at = now,
                            added = count[0],
                            removed = count[1],
                        ),
                    ) + items
                }
            }
        }
    }

    private companion object {
        const val ENABLED = "live_sync_enabled"
        const val SOURCES = "live_sync_sources"
    }
}
