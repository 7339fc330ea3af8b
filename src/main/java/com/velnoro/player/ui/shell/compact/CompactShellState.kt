package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import com.velnoro.mobile.ui.shell.host.MobileShellTab
import kotlinx.coroutines.flow.StateFlow

/** How a back swipe draws: the page follows the finger, or (Android) a shrinking preview of the page below. */
enum class CompactBackSwipeStyle { Follow, Preview }

/** The shell's gestures in progress: while a back swipe runs, the header and the tabs hold still. */
@Stable
class CompactGestureState {
    var backSwipeActive by mutableStateOf(false)
}

/**
 * The Library tab's header (its search field and toolbar over the root's list): it scrolls away with the
 * list at the Library root, and comes back whole when a source opens or closes.
 */
@Stable
class LibraryHeaderController(
    onLibrarySource: Boolean,
    activeTab: MobileShellTab,
    private val gestures: CompactGestureState,
) {
    var offset by mutableFloatStateOf(0f)
        private set
    var maxOffset = 0f
    var onLibrarySource = onLibrarySource
        private set
    var activeTab = activeTab
        private set
    var source: CompactDestination.Source? = null
        private set

    fun update(onLibrarySource: Boolean, activeTab: MobileShellTab, source: CompactDestination.Source?) {
        this.onLibrarySource = onLibrarySource
        this.activeTab = activeTab
        this.source = source
    }

    /** Moves the header by [delta] (negative: away) within its height; returns what it took. */
    fun scrollBy(delta: Float): Float {
        if (gestures.backSwipeActive) return 0f
        val next = (offset - delta).coerceIn(0f, maxOffset)
        val taken = offset - next
        offset = next
        return taken
    }

    /** Brings the header back whole, at once under reduced motion. */
    suspend fun settle(onLibrarySource: Boolean, reduceMotion: Boolean) {
        this.onLibrarySource = onLibrarySource
        if (offset == 0f) return
        val animatable = Animatable(offset)
        animatable.animateTo(0f, if (reduceMotion) tween(0) else spring()) { offset = value }
    }
}

/**
 * Feeds the list's scrolling to the header: [scroll] moves it and returns what it took; it collapses before
 * the list scrolls and comes back after the list reached its top, while [canCollapse] allows.
 */
class LibraryHeaderScrollConnection(
    private val scroll: () -> (Float) -> Float,
    private val canCollapse: () -> Boolean,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!canCollapse() || available.y >= 0f) return Offset.Zero
        return Offset(0f, scroll()(available.y))
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (!canCollapse() || available.y <= 0f) return Offset.Zero
        return Offset(0f, scroll()(available.y))
    }
}

/** What the shell's mini bar shows: the playing item (null while nothing plays) and the bar drawn for it. */
interface MiniBarSource {
    val state: StateFlow<MiniPlayerUiModel?>
    val content: @Composable (Modifier) -> Unit
}

/** The mini bar shows while something plays, unless a selection or the inspector takes its place. */
fun shouldShowMiniBar(hasContent: Boolean, selectionActive: Boolean, inspectorVisible: Boolean): Boolean =
    hasContent && !selectionActive && !inspectorVisible

/** Android dims what lies under an overlay with plain black; iOS with the surface's own dark tone. */
@Composable
fun useBlackScrim(): Boolean = LocalCompactPlatform.current == CompactPlatform.Android
