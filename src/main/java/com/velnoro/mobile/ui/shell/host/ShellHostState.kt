package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactNavState
import com.velnoro.player.ui.shell.compact.NavigationEvent
import com.velnoro.player.ui.shell.compact.SelectionBarAction
import com.velnoro.player.ui.shell.compact.SelectionBarState
import com.velnoro.player.ui.shell.compact.navigateToEntry
import com.velnoro.player.ui.shell.compact.removeEntry
import com.velnoro.player.ui.shell.compact.replaceEntries
import com.velnoro.player.ui.shell.compact.selectTab
import com.velnoro.player.ui.shell.compact.setLibraryStack
import com.velnoro.player.ui.shell.compact.transitionTo

class ShellHostState(
    initialTab: MobileShellTab = MobileShellTab.Library,
    initialStacks: Map<MobileShellTab, List<CompactDestination>> = emptyMap(),
) {
    /**
     * Every transition replaces the whole CompactNavState, so readers of navState recompose on
     * each change.
     */
    private val state = mutableStateOf(CompactNavState(initialTab, initialStacks))
    var navState: CompactNavState by state
        private set

    // ── Modal / drawer ──
    private val _modalOpen = mutableStateOf(false)
    var modalOpen: Boolean by _modalOpen
        private set

    private val _drawerOpen = mutableStateOf(false)
    var drawerOpen: Boolean by _drawerOpen
        private set

    // ── Request plumbing ──
    private val _pendingRequest = mutableStateOf<SelectionBarState?>(null)
    var pendingRequest: SelectionBarState? by _pendingRequest
        private set

    // Callback for selection bar actions other than Exit; cleared by clearTransient().
    private var onEvent: ((SelectionBarAction) -> Unit)? = null

    private val _loading = mutableStateOf(false)
    var loading: Boolean by _loading
        private set

    // ── Counters ──
    private val _tabVersion = mutableIntStateOf(0)
    val tabVersion: Int get() = _tabVersion.intValue

    private val _stackDepth = mutableIntStateOf(0)
    val stackDepth: Int get() = _stackDepth.intValue

    private val _rootVersion = mutableIntStateOf(0)
    val rootVersion: Int get() = _rootVersion.intValue

    private val _resetCount = mutableIntStateOf(0)
    val resetCount: Int get() = _resetCount.intValue

    // Last label passed to setLabel(); a different non-null label bumps stackDepth.
    private var _label: String? = null

    // ── Transitions ──

    /** Select the Library tab and bump resetCount. */
    fun reset() {
        // Routed through selectTab so the modal and drawer rules apply; resetCount rises even when
        // Library is already selected.
        selectTab(MobileShellTab.Library)
        _resetCount.intValue++
    }

    /** Select a tab, closing the modal, and the drawer when the tab changes. */
    fun selectTab(tab: MobileShellTab) {
        // The drawer stays open on a re-tap of the current tab, but the modal is closed in both
        // cases.
        if (tab != navState.selectedTab) {
            _drawerOpen.value = false
        }
        _modalOpen.value = false
        navState = selectTab(navState, tab)
    }

    /** Tap on a tab; returns null when the tap only closed the modal on the current tab. */
    fun navigateTo(tab: MobileShellTab, animate: Boolean): NavigationEvent? {
        // With the modal open, tapping the current tab only closes it and returns null with no
        // transition; tapping another tab closes it and still navigates.
        if (modalOpen) {
            modalOpen = false
            if (tab == navState.selectedTab) {
                return null
            }
        }
        if (tab != navState.selectedTab) {
            _drawerOpen.value = false
        }
        val result = transitionTo(navState, tab, animate)
        navState = result.state
        val event = result.retap
        // Version bumps for scroll-to-top / pop-to-root-with-no-pages.
        when {
            // A PopToRoot that popped pages does not bump rootVersion; only a scroll-to-top or a
            // pop with nothing to pop does.
            event == NavigationEvent.ScrollToTop -> _rootVersion.intValue++
            event is NavigationEvent.PopToRoot && event.poppedPages.isEmpty() -> _rootVersion.intValue++
        }
        return event
    }

    /** A search asked for from outside the shell opens the Search tab; null asks for nothing. */
    fun applyExternalQuery(query: String?) {
        if (query != null) selectTab(MobileShellTab.Search)
    }

    /** Push an entry onto the given tab's stack. */
    fun pushEntry(entry: CompactDestination, tab: MobileShellTab = MobileShellTab.Library) {
        navState = navigateToEntry(navState, entry, tab)
    }

    /** Replace the Library tab's stack, closing drawer and modal.
     *  Returns the previous entries that are no longer in the Library stack. */
    fun replaceStack(entries: List<CompactDestination>): List<CompactDestination> {
        val previous = navState.stackFor(MobileShellTab.Library)
        _drawerOpen.value = false
        _modalOpen.value = false
        navState = setLibraryStack(navState, entries)
        val removed = navState.stackFor(MobileShellTab.Library)
        // Returns the entries of the old Library stack that are absent from the new one; old [A,
        // B, C] with new [A, C] returns [B].
        return previous.filter { it !in removed }
    }

    /** Remove a specific entry from the given tab's stack. */
    fun removeEntry(entry: CompactDestination, tab: MobileShellTab) {
        navState = removeEntry(navState, entry, tab)
    }

    /** Replace the entries in one update. Returns whether the entries changed. */
    fun replaceStacks(entries: List<CompactDestination>): Boolean {
        // The new state is written in one assignment even when nothing changed.
        val (newState, changed) = navState.replaceEntries(entries)
        navState = newState
        return changed
    }

    // ── Modal / drawer setters ──
    fun openModal() { _drawerOpen.value = false; _modalOpen.value = true }
    fun closeModal() { modalOpen = false }
    fun setDrawer(open: Boolean) { _drawerOpen.value = open }
    fun isDrawerOpen(): Boolean = drawerOpen

    // ── Request lifecycle ──
    fun queueRequest(state: SelectionBarState) { pendingRequest = state }

    fun setEventListener(handler: (SelectionBarAction) -> Unit) { onEvent = handler }

    /**
     * The modal flag and loading are left as they are.
     */
    fun clearTransient() {
        pendingRequest = null
        onEvent = null
        _drawerOpen.value = false
    }

    fun dispatchEvent(action: SelectionBarAction) {
        when (action) {
            // Exit is handled here and never reaches onEvent; other actions are dropped when no
            // handler is set.
            SelectionBarAction.Exit -> _drawerOpen.value = false
            else -> onEvent?.invoke(action)
        }
    }

    // ── Counter bumps ──
    fun bumpTabVersion() { _tabVersion.intValue++ }
    fun updateLoading(active: Boolean) { loading = active }

    // Bumps stackDepth while the modal is open, otherwise rootVersion.
    fun bumpActiveVersion() {
        // The modal flag decides which counter moves, so the same call bumps exactly one of
        // stackDepth or rootVersion.
        if (_modalOpen.value) _stackDepth.intValue++ else _rootVersion.intValue++
    }

    // Compares the label with the last one seen and bumps stackDepth when a
    // different non-null label arrives.
    fun setLabel(newLabel: String?) {
        // A null label is stored too, so "A", null, "A" bumps stackDepth twice; only a repeat of
        // the same non-null label is ignored.
        if (newLabel != null && newLabel != _label) {
            _label = newLabel
            _stackDepth.intValue++
        } else {
            _label = newLabel
        }
    }

}
