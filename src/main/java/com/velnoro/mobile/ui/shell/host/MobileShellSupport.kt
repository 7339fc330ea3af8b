package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.MiniBarSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/** Height of the phone shell's bottom tab bar, before the navigation-bar inset. */
val CompactTabBarHeight: Dp = 56.dp

/** The tab bar's height, for pages that leave room for it without being handed the value. */
val LocalCompactTabBarHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { CompactTabBarHeight }

/** Tab switches asked for from outside the shell (a notification, a link). */
object MobileShellEvents {
    private val requests = MutableSharedFlow<MobileShellTab>(extraBufferCapacity = 8)
    val tabRequests: SharedFlow<MobileShellTab> = requests

    fun requestTab(tab: MobileShellTab) {
        requests.tryEmit(tab)
    }
}

/** A hook the host may set, run once each time the shell enters composition. */
object MobileShellStartup {
    var onStart: (() -> Unit)? = null
}

/** Library paths ("source:…", "folder:…", a list's id) the host asks the shell to open. */
class OpenRequests {
    private val requests = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val paths: SharedFlow<String> = requests

    fun open(path: String) {
        requests.tryEmit(path)
    }
}

/** Carries sidebar actions from the shell's pages to the one handler the shell registers. */
class SidebarActionBus {
    private var handler: ((SidebarAction) -> Unit)? = null

    fun send(action: SidebarAction) {
        handler?.invoke(action)
    }

    internal fun register(onAction: ((SidebarAction) -> Unit)?) {
        handler = onAction
    }
}

/**
 * What the host hands the shell beyond its parameters: the pending-changes count for the Sync tab's badge,
 * pull to refresh (whether the host allows it, the scope a pull syncs, whether a sync runs), paths to open
 * and the sidebar action bus.
 */
class MobileShellHooks(
    val pendingCount: StateFlow<Int>? = null,
    val refreshEnabled: Boolean = false,
    val onRefresh: (() -> CompactPullRefreshTarget)? = null,
    val isRefreshing: StateFlow<Boolean>? = null,
    val openRequests: OpenRequests? = null,
    val actionBus: SidebarActionBus = SidebarActionBus(),
)

internal fun registerActionHandler(
    bus: SidebarActionBus,
    onAction: State<(SidebarAction) -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    bus.register { onAction.value(it) }
    return with(scope) { onDispose { bus.register(null) } }
}

val LocalOpenInspector: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }
val LocalInspectTarget: ProvidableCompositionLocal<((Any?) -> Unit)?> = staticCompositionLocalOf { null }
val LocalCloseInspector: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }
val LocalToggleInspector: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }
val LocalReturnFromInspector: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }
val LocalOpenSource: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }
val LocalOpenItem: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }
/** Opens a library track that the compact search found, by its id. */
val LocalOpenTrackFromUnifiedSearch: ProvidableCompositionLocal<((Long) -> Unit)?> = staticCompositionLocalOf { null }
val LocalSubmitSearch: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }
/** Opens a library track that the Library's own search found (selected, in the library's tracks), by its id. */
val LocalOnEvent: ProvidableCompositionLocal<((Long) -> Unit)?> = staticCompositionLocalOf { null }
/** Copies a found track's id. */
val LocalOnCopy: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }
val LocalSidebarActionBus: ProvidableCompositionLocal<SidebarActionBus?> = staticCompositionLocalOf { null }

/** A destination the shell is returning to, whose page animates as a return rather than a push. */
internal data class PendingTransition(val destination: CompactDestination)

/** A destination whose page is revealed once back reaches it. */
internal data class PendingReveal(val destination: CompactDestination)

internal fun markReturn(
    transition: androidx.compose.runtime.MutableState<PendingTransition?>,
    reveal: androidx.compose.runtime.MutableState<PendingReveal?>,
    destination: CompactDestination,
) {
    transition.value = PendingTransition(destination)
    reveal.value = PendingReveal(destination)
}

/** Lets the library map's first frame hold its fade-in until it is ready, or until a timeout. */
internal class GraphWarmup {
    private val ready = CompletableDeferred<Unit>()

    fun markReady() {
        ready.complete(Unit)
    }

    suspend fun awaitReady(timeoutMillis: Long) {
        withTimeoutOrNull(timeoutMillis) { ready.await() }
    }
}

/** The inspector panel under the page: whether it shows, what it inspects and how tall it stands. */
@Stable
internal class InspectorState {
    var isVisible by mutableStateOf(false)
        private set
    var target by mutableStateOf<Any?>(null)
        private set
    var height by mutableStateOf(320.dp)

    fun show(target: Any? = this.target) {
        this.target = target
        isVisible = true
    }

    fun hide() {
        isVisible = false
    }
}

@Composable
internal fun rememberInspectorState(): InspectorState = remember { InspectorState() }

internal fun openInspectorPanel(state: InspectorState) = state.show()

internal fun inspectInPanel(state: InspectorState, target: Any?) = state.show(target)

internal fun closeInspectorPanel(state: InspectorState) = state.hide()

internal fun toggleInspectorPanel(state: InspectorState) = if (state.isVisible) state.hide() else state.show()

/** Pull to refresh as the shell offers it: on only where the caller and the host both allow it. */
internal class ShellGestures(
    val pullToRefresh: Boolean,
    val onRefresh: (() -> CompactPullRefreshTarget)?,
    val isRefreshing: State<Boolean>?,
)

@Composable
internal fun rememberShellGestures(
    enabled: Boolean,
    hostEnabled: Boolean,
    onRefresh: (() -> CompactPullRefreshTarget)?,
    isRefreshing: StateFlow<Boolean>?,
): ShellGestures {
    val refreshing = isRefreshing?.collectAsState()
    return remember(enabled, hostEnabled, onRefresh, refreshing) {
        ShellGestures(enabled && hostEnabled && onRefresh != null, onRefresh, refreshing)
    }
}

/** A back swipe the shell follows; nothing on this platform swipes, so it adds no members. */
internal interface ShellBackSwipe

/**
 * Back for the shell while [enabled]: the platform's back where it has one ([MobileBackHandler]), and the
 * window's back key through [BackCallbackHolder].
 */
@Composable
internal fun ShellBackHandler(enabled: Boolean, swipe: ShellBackSwipe, onBack: () -> Unit) {
    MobileBackHandler(enabled, onBack = onBack)
    androidx.compose.runtime.DisposableEffect(enabled, swipe, onBack) {
        val callback = onBack.takeIf { enabled }
        BackCallbackHolder.callback = callback
        onDispose { if (BackCallbackHolder.callback === callback) BackCallbackHolder.callback = null }
    }
}

internal fun hasMiniBarContent(state: State<*>?): Boolean = state?.value != null

/** The mini bar: the player's own bar while something plays. */
@Composable
internal fun MobileMiniBar(source: MiniBarSource, state: State<*>, modifier: Modifier) {
    if (state.value != null) source.content(modifier)
}

/**
 * The searches submitted from a details sheet or the player, newest last: back from the search they opened
 * restores the query shown before each.
 */
@Stable
class CompactSearchReturns {
    enum class Origin { DetailsSheet, Player }

    /** A search for [text] submitted from [origin] while [query] was shown. */
    data class Submission(val query: String, val text: String, val origin: Origin)

    private val entries = androidx.compose.runtime.mutableStateListOf<Submission>()

    fun record(submission: Submission) {
        entries.add(submission)
    }

    /** Back returns from the search while the newest submission is the one still shown. */
    fun canReturn(query: String): Boolean = entries.lastOrNull()?.text == query

    fun pop(): Submission? = entries.removeLastOrNull()

    fun clear() = entries.clear()

    fun onQuery(query: String) = pruneStale(query)

    /** Drops the newest submissions whose search is no longer the one shown. */
    fun pruneStale(query: String?) {
        while (entries.isNotEmpty() && entries.last().text != query) entries.removeAt(entries.lastIndex)
    }
}

/** The Tangle cloud's sync, as a pull checks it: whether it runs, and a wait for its check (true: it brought changes). */
interface SourceSyncDispatcher {
    fun isRunning(): Boolean

    suspend fun awaitDismiss(): Boolean
}

/** Starts the syncs a pull asks for: the given sources, or the source or list a scope ([selectionKey]) names. */
interface LibrarySyncer {
    fun onSourcesLoaded(sources: List<com.velnoro.p3.domain.core.Source>)

    fun onFilterChanged(selectionKey: String)
}
