/*
 * Keeps the sidebar's ordered selection as Compose state and mirrors it into persisted keys.
 * entries pairs each stored key with the item it shows, and items is the visible list. Edits
 * update items at once. With a scope, the key work runs later in a coroutine under the mutex;
 * without one, it runs synchronously. reload and applyUpdate rebuild both lists from the
 * repository under the same lock.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.KeyUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

@Stable
class SidebarController(
    private val repository: PreferencesRepository? = null,
    private val source: SyncKeyResolver? = null,
    private val scope: CoroutineScope? = null,
    initial: List<String> = emptyList(),
) {
    // Persisted key paired with the shown item (null when it could not be resolved).
    private var entries: List<Pair<String, String?>> = initial.map { it to it }
    /**
     * Serialises launched edits, reloads and key updates so that entries is never rewritten by two
     * of them at once.
     */
    private val mutex = kotlinx.coroutines.sync.Mutex()

    var items: List<String> by mutableStateOf(initial)
        private set

    /**
     * Starts true only when there is no repository; reload sets it false, and nothing here sets it
     * back.
     */
    var isOffline: Boolean by mutableStateOf(repository == null)
        private set

    fun isSelected(uuid: String): Boolean = uuid in items

    /** Adds the item if absent, removes it if present; persists the change. */
    fun toggle(uuid: String) {
        val added = uuid !in items
        items = if (added) items + uuid else items - uuid
        if (scope == null) {
            // Without a scope the key is the uuid itself, and removal drops every entry showing
            // uuid.
            entries = if (added) entries + (uuid to uuid) else entries.filter { it.second != uuid }
            repository?.saveSidebarKeys(entries.map { it.first })
            return
        }
        scope.launch {
            mutex.withLock {
                if (added) {
                    // Falls back to the uuid when there is no resolver or resolveLabel yields
                    // null.
                    val key = source?.let { resolveLabel(it, uuid) } ?: uuid
                    // Drops any entry with the same key first so keys stay unique; the new entry
                    // goes last.
                    entries = entries.filter { it.first != key } + (key to uuid)
                } else {
                    entries = entries.filter { it.second != uuid }
                }
                repository?.saveSidebarKeys(entries.map { it.first })
                // Rebuilds items from entries, replacing the optimistic list set before the
                // launch.
                items = entries.mapNotNull { it.second }
            }
        }
    }

    /** Moves the item by [offset] positions, clamped; persists. */
    fun move(uuid: String, offset: Int) {
        val from = items.indexOf(uuid)
        if (from < 0 || offset == 0) return
        // For example, with items [a, b, c], moving c by -5 gives from 2 and a clamped to of 0, so
        // the result is [c, a, b].
        val to = (from + offset).coerceIn(0, items.lastIndex)
        if (to == from) return
        // Read before reordering so that swapEntries can locate the target's entry by the item now
        // at that index.
        val other = items[to]
        val updated = items.toMutableList()
        updated.add(to, updated.removeAt(from))
        items = updated
        if (scope == null) {
            swapEntries(uuid, other)
        } else {
            scope.launch { mutex.withLock { swapEntries(uuid, other) } }
        }
    }

    /** Loads once, then reloads each time [editedFlow] emits. */
    suspend fun reloadWhenEmitted(editedFlow: Flow<Any?>) {
        reload(); editedFlow.collect { reload() }
    }

    suspend fun observeRepository(flow: Flow<KeyUpdate>) { flow.collect { applyUpdate(it) } }

    private suspend fun reload() {
        val repo = repository ?: return
        val src = source
        mutex.withLock {
            val keys = repo.loadSidebarKeys()
            entries = keys.map { key ->
                key to (if (src != null) resolveId(src, key) else key)
            }
            // Entries whose id is null stay in entries for saving but are left out of items;
            // distinct collapses keys that resolve to the same item.
            items = entries.mapNotNull { it.second }.distinct()
            isOffline = false
        }
    }

    /** Re-keys the stored entries for [update]; persists only when the keys changed. */
    private suspend fun applyUpdate(update: KeyUpdate) {
        val repo = repository ?: return
        val src = source ?: return
        mutex.withLock {
            val keys = repo.loadSidebarKeys()
            val migrated = keys.map { resolveMatchingLabel(src, it, update) ?: it }.distinct()
            // Exits only the lock block, so unchanged keys cause no save and no state change.
            if (migrated == keys) return@withLock
            repo.saveSidebarKeys(migrated)
            entries = migrated.map { key -> key to resolveId(src, key) }
            items = entries.mapNotNull { it.second }.distinct()
        }
    }

    private fun swapEntries(a: String, b: String) {
        val i = entries.indexOfFirst { it.second == a }
        val j = entries.indexOfFirst { it.second == b }
        if (i >= 0 && j >= 0) {
            val updated = entries.toMutableList()
            // Mirrors move's removeAt and add on entries; if either item has no entry, nothing
            // changes or is saved.
            updated.add(j, updated.removeAt(i))
            entries = updated
            repository?.saveSidebarKeys(entries.map { it.first })
        }
    }

}
