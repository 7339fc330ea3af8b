package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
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
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live sync of the folder sources: the folders switched on (kept in the settings file) are watched
 * with their subfolders, and a folder whose files change is synced once the changes have settled
 * for [settleMillis]. Live sync as a whole is on unless the settings say otherwise.
 */
class FolderLiveSync(
    private val settings: PreferenceFile,
    private val sources: SourceRepository,
    private val syncService: BackgroundSyncService,
    scope: CoroutineScope,
    private val settleMillis: Long = 1500,
) : LiveSyncRepository, LiveSyncController {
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

    private fun ids(value: String?): Set<Long> = value.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

    /** Watches the live folders; each change to the setting or the sources starts the watch again. */
    private suspend fun watch() {
        combine(isEnabledFlow(), instanceIdsFlow(), sources.observeAll()) { enabled, ids, all ->
            if (!enabled) emptyList() else all.mapNotNull { (it.source as? Source.File)?.takeIf { f -> f.id in ids && LiveSyncChecker.isLiveCapable(f) } }
        }.collectLatest { folders ->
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
        while (kotlinx.coroutines.currentCoroutineContext().isActive) {
            val key = watcher.poll(250, TimeUnit.MILLISECONDS)
            if (key != null) {
                val dir = keys[key]
                key.pollEvents().forEach { event ->
                    val path = dir?.resolve(event.context() as Path) ?: return@forEach
                    if (event.kind() == ENTRY_CREATE && path.toFile().isDirectory) register(path.toFile())
                    roots.entries.firstOrNull { path.startsWith(it.key) }?.let { changed[it.value] = System.currentTimeMillis() }
                }
                key.reset()
            }
            val settled = changed.filterValues { System.currentTimeMillis() - it >= settleMillis }.keys
            settled.forEach { folder ->
                changed.remove(folder)
                syncService.startSync(folder)
            }
        }
    }

    private companion object {
        const val ENABLED = "live_sync_enabled"
        const val SOURCES = "live_sync_sources"
    }
}
