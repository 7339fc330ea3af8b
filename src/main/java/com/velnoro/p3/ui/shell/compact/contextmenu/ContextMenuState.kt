package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlin.time.TimeSource

/**
 * State holder for the compact context menu: the current [MenuSession], if any, and the keys that
 * currently suppress the menu.
 */
@Stable
internal class ContextMenuState(private val clock: TimeSource = TimeSource.Monotonic) {
    /** The current menu session, or null when no menu is shown. */
    var current by mutableStateOf<MenuSession?>(null)
        private set

    /**
     * Unlike isOpenFor, this stays true after dismissal until the session is replaced or
     * discarded.
     */
    fun isCurrent(key: Any) = current?.key == key

    /** True only when the current session belongs to [key] and has not been dismissed. */
    fun isOpenFor(key: Any): Boolean {
        val s = current ?: return false
        return s.key == key && !s.dismissed
    }

    /** Opens a new session for [key], discarding any session that is still current. */
    fun show(
        key: Any,
        title: String,
        layer: GraphicsLayer,
        bounds: Rect,
        touchPosition: Offset,
        onPreviewTap: (() -> Unit)?,
    ) {
        // The old session's dismiss action runs before it is replaced, so its owner learns it lost
        // the menu.
        current?.let { discard(it) }
        current =
            MenuSession(
                key = key,
                title = title,
                layer = layer,
                bounds = bounds,
                touchPosition = touchPosition,
                onPreviewTap = onPreviewTap,
                clock = clock,
            )
    }

    fun updateItems(key: Any, items: List<List<MenuItem>>, onDismiss: () -> Unit) {
        val s = current ?: return
        // Items arriving for another key or for a closing session are dropped, so a stale provider
        // cannot repopulate a menu on its way out.
        if (s.key != key || s.closing) return
        s.groups = items
        s.dismissAction = onDismiss
    }

    /** Marks the current session as closing and runs the callbacks queued via [addExitCallback]. */
    fun closeCurrent() {
        val s = current ?: return
        // Guards against running the exit callbacks twice; closing is never reset on a session.
        if (s.closing) return
        s.closing = true
        s.callbacks.forEach { it() }
    }

    /** Runs the item's click action and closes the menu. Disabled items are ignored. */
    fun select(item: MenuItem) {
        if (!item.enabled) return
        val s = current ?: return
        if (s.closing) return
        // The click runs before the session is marked closed, so it still sees the menu as open
        // for this key.
        item.onClick()
        // Setting dismissed makes isOpenFor false at once, while current stays set until the
        // session is discarded.
        s.dismissed = true
        closeCurrent()
    }

    /** The preview was tapped: the menu closes into the item, running its preview-tap callback. */
    fun open() {
        current?.opening = true
        dismiss()
    }

    /** Closes the menu and then invokes the session's preview-tap callback, if any. */
    fun dismiss() {
        val s = current ?: return
        if (s.closing) return
        s.dismissed = true
        s.closing = true
        // The preview callback runs after the flags are set, so a reentrant dismiss or select from
        // it returns early.
        s.onPreviewTap?.invoke()
    }

    private val suppressed = mutableStateListOf<Any>()
    val hasSuppressed get() = suppressed.isNotEmpty()
    fun suppress(key: Any) {
        // Keeps each key at most once, so a single unsuppress clears it even after repeated
        // suppress calls.
        if (suppressed.none { it == key }) suppressed.add(key)
    }

    fun unsuppress(key: Any) {
        suppressed.remove(key)
    }

    /**
     * Queues a callback to run when the current session closes. Ignored if the current session is not
     * for [key] or is already closing.
     */
    fun addExitCallback(key: Any, callback: () -> Unit) {
        val s = current ?: return
        if (s.key != key || s.closing) return
        // Callbacks added after closing starts are ignored rather than queued, since closeCurrent
        // has already run the queue.
        s.callbacks += callback
    }

    /** Removes [s] if it is the current session and runs its dismiss action. */
    fun discard(s: MenuSession) {
        // Identity check: discarding a session that was already replaced leaves the newer one in
        // place, but its dismiss action still runs.
        if (current === s) current = null
        s.dismissAction()
    }

    /** Stores the anchor offset of the current session if it belongs to [key]. */
    fun updateOffset(key: Any, offset: Offset) {
        val s = current ?: return
        if (s.key != key) return
        s.anchorOffset = offset
    }

    /** Clears the anchor offset and stores the tap offset of the current session if it belongs to [key]. */
    fun setAnchorOffset(key: Any, offset: Offset) {
        val s = current ?: return
        if (s.key != key) return
        // Clearing the anchor means the tap offset is what applies until updateOffset sets a new
        // anchor.
        s.anchorOffset = null
        s.tapOffset = offset
    }
}
