/*
 * Holds one global drag session as Compose snapshot state, so composables that read its fields
 * recompose as they change. begin fills the payload, both pointer fields and a one-shot drop
 * callback. updatePointer then tracks the pointer while the session is active and not committed.
 * commit freezes the session, after which updatePointer, drop and DropTargetRegistry.tryDrop all
 * return early until reset or the next begin. Hover rectangle and key are kept apart from the
 * session and change only through updateHover.
 */
package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Minimal drag session. Tracks payload identifiers, pointer positions and hover targets.
 */
object DragState {
    var trackIds by mutableStateOf<List<Long>>(emptyList())
        private set
    var trackKeys by mutableStateOf<Map<Long, String>>(emptyMap())
        private set
    var items by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var draggedKey by mutableStateOf<String?>(null)
        private set
    var sourceKey by mutableStateOf<String?>(null)
        private set
    var isActive by mutableStateOf(false)
        private set
    var isCommitted by mutableStateOf(false)
        private set
    // Latest pointer position (window coordinates).
    var startOffset by mutableStateOf<Offset?>(null)
        private set
    // First pointer position of the drag (window coordinates).
    var currentOffset by mutableStateOf<Offset?>(null)
        private set
    private var lastOffset by mutableStateOf<Offset?>(null)
    var targetRect by mutableStateOf<Rect?>(null)
        private set
    var hoverKey by mutableStateOf<String?>(null)
        private set
    /**
     * Set per session by begin; drop runs it at most once, guarded by dropFired.
     */
    private var onDropCallback: (() -> Unit)? = null
    private var dropFired = false

    /**
     * Both pointer fields start at startOffset, so with a non-null start the first-position branch
     * in updatePointer never runs and currentOffset keeps the press position.
     */
    fun begin(
        trackIds: List<Long>,
        items: List<PlaylistItem>,
        trackKeys: Map<Long, String>,
        draggedKey: String?,
        sourceKey: String?,
        startOffset: Offset?,
        onDrop: (() -> Unit)?,
    ) {
        this.trackIds = trackIds
        this.trackKeys = trackKeys
        this.items = items
        this.draggedKey = draggedKey
        this.sourceKey = sourceKey
        this.isActive = true
        this.isCommitted = false
        this.onDropCallback = onDrop
        this.dropFired = false
        this.currentOffset = startOffset
        this.startOffset = startOffset
        this.lastOffset = null
    }

    /**
     * Ignored before begin and after commit, so moves after commit cannot shift the drop point
     * that tryDrop reads from startOffset.
     */
    fun updatePointer(offset: Offset) {
        if (!isActive || isCommitted) return
        // Keep the latest pointer position; remember the first one if none is set yet.
        startOffset = offset
        if (currentOffset == null) {
            currentOffset = offset
        }
    }

    fun reset() {
        trackIds = emptyList()
        trackKeys = emptyMap()
        items = emptyList()
        draggedKey = null
        sourceKey = null
        isActive = false
        isCommitted = false
        startOffset = null
        currentOffset = null
        lastOffset = null
        onDropCallback = null
        dropFired = false
    }

    /**
     * Copies the latest position into lastOffset, then marks the session committed.
     */
    fun commit() {
        if (!isActive || isCommitted) return
        lastOffset = startOffset
        isCommitted = true
    }

    /**
     * Explicitly trigger drop handling once on pointer release. Safe to call multiple times.
     */
    fun drop() {
        if (!isActive || isCommitted || dropFired) return
        // With no callback, dropFired stays false and nothing runs.
        val handler = onDropCallback ?: return
        // Set before the handler runs, so a re-entrant or repeated drop in the same session
        // returns early.
        dropFired = true
        handler()
    }

    /**
     * Neither begin nor reset touches these, and isActive is not checked; callers pass null to
     * clear the hover.
     */
    fun updateHover(rect: Rect?, key: String?) {
        targetRect = rect
        hoverKey = key
    }
    data class PlaylistItem(
        val trackId: Long,
        val trackIdAtSource: String,
        val position: Int,
        val playlistItemIdAtSource: String?,
    )
}
