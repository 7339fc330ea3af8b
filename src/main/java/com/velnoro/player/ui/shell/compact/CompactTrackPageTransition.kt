package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * Drives the push transition of the compact track page.
 *
 * [updateTab] resolves [pageChange] and sets the transition flags synchronously
 * during composition; [animatePageChange] runs the slide over [slideProgress];
 * [transitionSpec] and [exitSpec] turn the current state into frames.
 */
@Stable
internal class CompactTrackPageTransition(
    private var pageVisible: Boolean,
    private var currentTab: MobileShellTab,
    private val owner: CompactBackSwipeState,
) {
    /** Whether the primary pane is in front. */
    private var primaryVisible by mutableStateOf(true)

    /** Set when a push starts; cleared once its slide begins. */
    private var pushing by mutableStateOf(false)

    /** Whether the page layer is kept during the transition; cleared after a closing slide. */
    private var popping by mutableStateOf(false)

    /** Set when an opening push starts; cleared once its slide finishes. */
    internal var fadingOut by mutableStateOf(false)
        private set

    /** True when [owner] is on [CompactPage.TrackPage]. */
    private val isOnRootTab: Boolean
        get() = owner.currentPage == CompactPage.TrackPage

    /** True while the page layer is kept or [owner] is on the track page. */
    val isDetailsShown: Boolean get() = popping || isOnRootTab

    /** True while pushing with the primary pane in front and details shown. */
    internal val isCollapsing: Boolean
        get() = pushing && primaryVisible && isDetailsShown

    /**
     * Refuses while on the track page, and while a push or slide is still running over the details
     * layer; false whenever isShown is false.
     */
    internal fun canShowDetails(isShown: Boolean): Boolean {
        var isAllowedState = true
        if (isShown && isOnRootTab) {
            isAllowedState = false
        } else if (isShown && isDetailsShown) {
            isAllowedState = !pushing && !slideProgress.isRunning
        }
        return isShown && isAllowedState
    }

    internal var pageChange: CompactTrackPageChange = CompactTrackPageChange.None
        private set

    internal var trackDetails: CompactDestination.Tracks? = null
        private set

    /** Slide progress; animates from 0 to 1 and rests at 1. */
    private val slideProgress = Animatable(1f)

    /**
     * Set when a closing push was collapsed without animation; the next closing
     * animation is then skipped.
     */
    private var instant = false

    internal fun updateTab(
        isOpen: Boolean,
        tab: MobileShellTab,
        trackDetails: CompactDestination.Tracks?,
    ) {
        /** Tab change, push on an open/close flip, or the previous change. */
        pageChange = resolveChange(
            pageOpen = pageVisible,
            prevTab = currentTab,
            isOpen = isOpen,
            tab = tab,
            pageChangePrev = pageChange,
        )
        // A pop is a push change that flips the page from open to closed; a tab change never
        // counts.
        val isPop = isOpen != pageVisible &&
            pageChange == CompactTrackPageChange.Push &&
            !isOpen
        /** A pending preview request is consumed only when closing on a push. */
        val isInstantCollapse = isPop && owner.consumePreviewRequest()
        // Collapsing mid-push or on a preview request hides at once and sets instant so the
        // following closing animation is skipped.
        if (isPop && (isCollapsing || isInstantCollapse)) {
            /** Collapse: hide instantly with no slide or fade. */
            instant = true
            popping = false
            pushing = false
            primaryVisible = true
            fadingOut = false
        } else if (isOpen != pageVisible &&
            pageChange == CompactTrackPageChange.Push
        ) {
            /** Start on open/close as part of a push. */
            instant = false
            // Opening puts the primary pane in front and starts the fade; closing does the
            // reverse.
            primaryVisible = isOpen
            popping = true
            pushing = true
            fadingOut = isOpen
        }
        // Stored after resolving so the next call compares against this observation.
        this.pageVisible = isOpen
        currentTab = tab
        // A null argument keeps the last destination, so the page content stays available while it
        // closes.
        if (trackDetails != null) this.trackDetails = trackDetails
    }

    /** Current frame from [CompactTransitions.computeExitFrame] or the parked specs. */
    fun transitionSpec(
        forward: Boolean,
        isPipVisible: Boolean,
    ): CompactPushFrame = when {
        // On the track page the owner supplies the frames instead of the slide state.
        isOnRootTab -> owner.getExitSpec(isPipVisible)
        !isDetailsShown -> if (forward) hiddenSpec else shownSpec
        // While pushing, before the slide starts, the page is parked at its start or end frame.
        pushing -> if (primaryVisible) shownSpec else hiddenSpec
        else -> CompactTransitions.computeExitFrame(slideProgress.value, primaryVisible, isPipVisible)
    }

    /** Current frame from [CompactTransitions.computeEnterFrame] or the settled frame. */
    fun exitSpec(isPipVisible: Boolean): CompactPushFrame = when {
        isOnRootTab -> owner.getEnterSpec(isPipVisible)
        !isDetailsShown -> CompactPushFrame(0f, 1f)
        // While pushing the enter frame is held at progress 0 until the slide begins.
        pushing -> CompactTransitions.computeEnterFrame(0f, primaryVisible, isPipVisible)
        else -> CompactTransitions.computeEnterFrame(slideProgress.value, primaryVisible, isPipVisible)
    }

    /**
     * Runs the slide for a push, or settles immediately when there is nothing to animate.
     *
     * @param primaryVisible whether the primary pane ends up in front
     */
    suspend fun animatePageChange(
        primaryVisible: Boolean,
        isPipVisible: Boolean,
    ) {
        // Runs on a push unless it is a closing one already collapsed instantly; an opening push
        // always animates.
        if (pageChange == CompactTrackPageChange.Push && (primaryVisible || !instant)) {
            this.primaryVisible = primaryVisible
            popping = true
            /** Wait one frame before the slide starts. */
            withFrameNanos { }
            // Snapping to 0 only after the frame wait keeps the first frame drawn from the parked
            // specs.
            slideProgress.snapTo(0f)
            // Cleared after the snap so transitionSpec switches to progress-driven frames starting
            // at 0.
            pushing = false
            slideProgress.animateTo(1f, tween(CompactTransitions.durationMillis(primaryVisible, isPipVisible), easing = LinearEasing))
            // The fade stays on until an opening slide completes.
            if (primaryVisible) fadingOut = false
            /** Closing finished: drop the layer and bring the primary pane back. */
            if (!primaryVisible) {
                this.popping = false
                this.primaryVisible = true
            }
        } else {
            // Nothing to animate: reset every flag and rest progress at 1 so the specs read the
            // settled state.
            instant = false
            this.popping = false
            this.primaryVisible = true
            pushing = false
            fadingOut = false
            slideProgress.snapTo(1f)
        }
    }
}
