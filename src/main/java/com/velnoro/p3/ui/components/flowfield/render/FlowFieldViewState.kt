package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.p3.ui.components.flowfield.scene.FlowField
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldCamera
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldSelection

/**
 * The map view's state on the UI thread: the laid-out scene ([layout], [selection], [regions]),
 * the [camera] and its animated moves, the hovered node and the viewport. What the view reads while
 * composing or drawing is snapshot state, so a change redraws it.
 */
class FlowFieldViewState {
    var layout: FlowFieldLayout by mutableStateOf(FlowFieldLayout.empty())
        private set
    var selection: FlowFieldSelection by mutableStateOf(FlowFieldSelection.empty())
        private set
    var regions: FlowField by mutableStateOf(FlowField.EMPTY)
        private set
    var camera: FlowFieldCamera by mutableStateOf(FlowFieldCamera.IDENTITY)
        private set
    var hoverIndex: Int by mutableIntStateOf(-1)
        private set

    /** Bumped to redraw when something outside the scene changed, such as a cover that arrived. */
    var frameTick: Int by mutableIntStateOf(0)
        private set

    /** Bumped for each new camera move; the view runs the newest ([runCameraAnimation]). */
    var cameraAnimationId: Int by mutableIntStateOf(0)
        private set

    /** The camera scale the whole map was last fitted at; region labels show from a little above it. 0 before. */
    var smoothedLabelZoom: Float by mutableFloatStateOf(0f)
        private set

    var viewportWidth = 0f
        private set
    var viewportHeight = 0f
        private set

    /** The user panned or zoomed since the map was last fitted, so a new layout keeps the camera. */
    var userMovedCamera = false
        private set

    /** Zoom buttons outside the view (the compact chrome's) drive it. */
    var hasExternalControls = false

    /** How long a camera move takes, in milliseconds ([SLOW_EASING] or [FAST_EASING]). */
    var easing = FAST_EASING
    var isDark = true

    /** The camera scale from which covers show; fitting the map never zooms in further than twice it. */
    var zoomPx = 400f

    /** Pixels at the bottom that something covers; the map is fitted above them. */
    var frameBottomPx = 0f
    var focusedId: String? = null

    private var moveFrom: FlowFieldCamera? = null
    private var moveTo: FlowFieldCamera? = null
    private var moveStartNanos = -1L
    private var lastScopeKey: String? = null

    fun setViewport(width: Int, height: Int) {
        val first = viewportWidth <= 0f
        viewportWidth = width.toFloat()
        viewportHeight = height.toFloat()
        if (first && !userMovedCamera && layout.isActive) camera = fitted()
    }

    fun pan(dx: Float, dy: Float) {
        stopMove()
        userMovedCamera = true
        camera = camera.clampedPan(dx, dy, layout.bounds, viewportWidth, viewportHeight)
    }

    /** Zooms by a wheel [delta] (FlowFieldCamera.zoomBy's units) about the screen point (x, y). */
    fun zoomAt(delta: Float, x: Float, y: Float) {
        stopMove()
        userMovedCamera = true
        camera = camera.zoomBy(delta, x, y, viewportWidth, viewportHeight)
    }

    /** One zoom step in or out about the middle of the view. */
    fun zoomStep(zoomIn: Boolean) {
        userMovedCamera = true
        moveCamera(camera.zoomStep(zoomIn))
    }

    /** Fits the whole map into the view again. */
    fun requestReset() = resetView(viewportWidth, viewportHeight)

    fun resetView(width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        viewportWidth = width
        viewportHeight = height
        userMovedCamera = false
        moveCamera(fitted())
    }

    fun bumpArtwork() {
        frameTick++
    }

    /** Drops the scene; true when that un-hovered a node. */
    fun clearScene(): Boolean {
        layout = FlowFieldLayout.empty()
        selection = FlowFieldSelection.empty()
        regions = FlowField.EMPTY
        return updateHoverIndex(-1)
    }

    /** Shows [next], fitting the camera to it when [fit]; true when that un-hovered a node. */
    fun applyLayout(next: FlowFieldLayout, fit: Boolean): Boolean {
        layout = next
        if (fit && viewportWidth > 0f) {
            stopMove()
            camera = fitted()
        }
        return updateHoverIndex(-1)
    }

    /**
     * Shows [next]; a new scope ([scopeKey]) moves the camera to its tracks unless the user moved
     * it. True when the hovered node left the selection.
     */
    fun applySelection(next: FlowFieldSelection, scopeKey: String?): Boolean {
        selection = next
        val scopeChanged = scopeKey != lastScopeKey
        lastScopeKey = scopeKey
        val bounds = next.bounds
        if (scopeChanged && bounds != null && !userMovedCamera && viewportWidth > 0f) {
            moveCamera(FlowFieldCamera.fitWithin(bounds, viewportWidth, viewportHeight, camera, frameBottomPx))
        }
        return hoverIndex >= 0 && next.isActive && !next.isMasked(hoverIndex) && updateHoverIndex(-1)
    }

    fun applyRegions(next: FlowField) {
        regions = next
    }

    /** True when the hovered node changed. */
    fun updateHoverIndex(index: Int): Boolean {
        if (hoverIndex == index) return false
        hoverIndex = index
        return true
    }

    /** Runs the camera move asked for last, a frame at a time. */
    suspend fun runCameraAnimation() = runFrameLoop(this)

    fun needsFrames(): Boolean = moveTo != null

    fun advanceFrame(frameNanos: Long) {
        val from = moveFrom ?: return
        val to = moveTo ?: return
        if (moveStartNanos < 0) moveStartNanos = frameNanos
        val t = ((frameNanos - moveStartNanos) / (easing * 1_000_000f)).coerceIn(0f, 1f)
        // Ease out: quick at first, settling at the end.
        val eased = 1f - (1f - t) * (1f - t) * (1f - t)
        camera = FlowFieldCamera.lerp(from, to, eased)
        if (t >= 1f) stopMove()
    }

    private fun moveCamera(target: FlowFieldCamera) {
        moveFrom = camera
        moveTo = target
        moveStartNanos = -1L
        cameraAnimationId++
    }

    private fun stopMove() {
        moveFrom = null
        moveTo = null
    }

    /** The camera that shows the whole map; remembers its scale for the region labels. */
    private fun fitted(): FlowFieldCamera =
        FlowFieldCamera.fitToBounds(
            layout.bounds, viewportWidth, viewportHeight, FlowFieldCamera.MIN_ZOOM_SCALE, zoomPx * 2f, camera, frameBottomPx,
        ).also { if (layout.isActive) smoothedLabelZoom = it.scale }

    companion object {
        const val SLOW_EASING = 700L
        const val FAST_EASING = 300L
    }
}
