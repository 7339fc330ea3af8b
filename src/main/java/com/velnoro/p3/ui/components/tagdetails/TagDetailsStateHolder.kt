/*
 * Keeps Compose-observable state for a tag details panel, namely the selected tag and the whole
 * panel model, next to a flow of sync states keyed by tag source. When a background sync service
 * is given, its flow is exposed directly; otherwise a fixed empty-map flow takes its place. Helper
 * objects for renaming, copying and playlists are all built from the same repository.
 */
package com.velnoro.p3.ui.components.tagdetails

import androidx.compose.runtime.mutableStateOf

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State holder for the TagDetailsPanel.
 */
class TagDetailsStateHolder(
    private val repository: TagRepository,
    private val scope: CoroutineScope,
    private val syncService: BackgroundSyncService? = null,
    private val preferences: PreferencesRepository? = null
) {
    val selectedTagState = mutableStateOf<Tag?>(null)
    val panelState = mutableStateOf(TagDetailsPanelState())
    /**
     * Without a sync service this flow stays an empty map, since nothing here updates it.
     */
    val syncStatuses: StateFlow<Map<TagSource, SyncState>> = syncService?.syncStatuses() ?: MutableStateFlow(emptyMap())
    private val pendingTagIds = mutableSetOf<Long>()

    @Suppress("UnusedPrivateMember")
    private val renameUseCase = TagRenameUseCase(repository)
    @Suppress("UnusedPrivateMember")
    private val copyHandler = TagCopyHandler(repository)
    @Suppress("UnusedPrivateMember")
    private val playlistHandler = TagPlaylistHandler(repository)
    @Suppress("UnusedPrivateMember")
    private val placeholder = TagDetailsPlaceholder()
}
