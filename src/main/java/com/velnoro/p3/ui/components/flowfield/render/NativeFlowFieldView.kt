/*
 * Draws an interactive flow-field scene and its hover tooltip from a FlowFieldGraphViewState.
 * Changes to the scene key, scope ids or region grid rebuild the layout, selection and regions on
 * Dispatchers.Default and apply them to one remembered FlowFieldViewState. Selection and regions
 * are keyed on viewState.layout, so they rebuild after each new layout is applied. Pointer, wheel
 * and key input hit-test against that state's layout and camera, and report hover changes and
 * activations through the events object. drawBehind and the tooltip both read the same layout,
 * camera and hover index, so the tooltip sits on the node being highlighted.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldTrackPresentation
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.components.flowfield.FlowFieldCallbacks
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewEvents
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewState
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldCamera
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldInteractionResolver
import com.velnoro.p3.ui.components.flowfield.scene.HitRadius
import com.velnoro.p3.ui.components.flowfield.scene.NodeIndexMapper
import com.velnoro.p3.ui.components.flowfield.scene.NodeSizing
import com.velnoro.p3.ui.components.flowfield.scene.ZoomFade
import com.velnoro.p3.ui.components.flowfield.scene.nearestNodeIndex
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDarkTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.time.TimeSource
import org.jetbrains.skia.Image
import lanvera.composeapp.generated.resources.Res

/**
 * The same background is passed to drawIntoSkiaCanvas as a precomputed ARGB Int, so the draw pass
 * does no colour conversion.
 */
private val backgroundColor = Color(0xFF0A101C)
private val backgroundArgb = backgroundColor.toArgb()
/** Tooltip background — the scene background, slightly transparent. */
private val tooltipBackground = Color(0xF00A101C)

/**
 * Screen pixels moved per arrow-key press. handleKey negates it for Right and Down.
 */
private const val KEY_PAN = 40f

/** Length of one queue-stream animation cycle. */
private const val QUEUE_STREAM_CYCLE_NANOS = 12_000_000_000L

/**
 * Text styles for the tooltip pill's title and subtitle lines.
 */
private val titleStyle = TextStyle(Color(0xFFE8ECF5), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
private val subtitleStyle = TextStyle(Color(0xFF8A93A6), fontSize = 11.sp)

/** Minimum time between queue-stream updates; 0 means every frame. */
private val frameIntervalNanos = if (isTouchPlatform()) 33_000_000L else 0L

/**
 * Compose orchestrator for the native flow field: wires the view state, background work,
 * gestures, keyboard input and drawing together.
 */
@Composable
fun NativeFlowFieldView(
    state: FlowFieldGraphViewState,
    events: FlowFieldGraphViewEvents,
    modifier: Modifier = Modifier,
    callbacks: FlowFieldCallbacks? = null,
) {
    // Remembered for the composition's lifetime. Every effect below keys on this instance.
    val viewState = remember { FlowFieldViewState() }
    // Routes external zoom and reset buttons into the view state. When callbacks change or the
    // view leaves, the listeners are cleared so the old callbacks stop driving this state.
    DisposableEffect(callbacks, viewState) {
        viewState.hasExternalControls = callbacks != null
        callbacks?.setListeners({ zoomIn -> viewState.zoomStep(zoomIn) }, { viewState.requestReset() })
        onDispose { callbacks?.clearListeners() }
    }

    // Read during composition. Together with zoomedIn, it decides whether the hand cursor modifier
    // is attached.
    val isHovering = viewState.hoverIndex >= 0

    // The mark is taken once, so the clock reports nanoseconds since this view first composed.
    val animationClock = remember {
        val startMark = TimeSource.Monotonic.markNow()
        AnimationClock { startMark.elapsedNow().inWholeNanoseconds }
    }
    val renderer = remember { FlowFieldRenderer(animationClock) }
    val buffers = remember { FlowFieldBuffers() }
    // A one-element array is a mutable counter that survives recomposition without being snapshot
    // state. Each layout build receives the next number.
    val layoutGeneration = remember { LongArray(1) }
    val focusRequester = remember { FocusRequester() }

    val dark = LocalIsDarkTheme.current
    val zoomPx = state.settings.artworkZoom.toFloat()
    val bottomPx = with(LocalDensity.current) { state.frameBottomInset.toPx() }
    // Eased camera moves use the slow curve, otherwise the fast one.
    val easing = if (state.easeCameraMovesIn) FlowFieldViewState.SLOW_EASING else FlowFieldViewState.FAST_EASING

    // Copies theme, zoom, inset and easing into the view state after each applied composition, so
    // camera animation and drawing see current values.
    SideEffect {
        viewState.easing = easing
        viewState.isDark = dark
        viewState.zoomPx = zoomPx
        viewState.frameBottomPx = bottomPx
    }

    // collectLatest cancels a running camera animation whenever cameraAnimationId changes, so only
    // the newest request animates.
    LaunchedEffect(viewState) {
        snapshotFlow { viewState.cameraAnimationId }
            .collectLatest { viewState.runCameraAnimation() }
    }

    // Artwork loads run in the composition's scope, so they are cancelled when it leaves.
    val resourceScope = rememberCoroutineScope()
    // The cache loads in the composition scope and receives viewState::bumpArtwork as its
    // callback. It is recreated only if the view state instance changes.
    val artwork = remember(viewState) {
        CoverImageCache(resourceScope, viewState::bumpArtwork)
    }
    DisposableEffect(artwork) { onDispose { artwork.clear() } }

    // Loads the bundled placeholder once. If the read or the decode fails, the effect just returns
    // and the cache gets no image.
    LaunchedEffect(artwork) {
        val bytes = runCatching { Res.readBytes("drawable/track_artwork_placeholder.png") }.getOrNull()
            ?: return@LaunchedEffect
        val decoded = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return@LaunchedEffect
        artwork.setImageAsync(decoded)
    }

    val rendererData = state.rendererData
    // Pre-built track-id → presentation map so tooltip lookups are O(1) instead of a linear
    // scan of the whole track list. Rebuilt only when the renderer data changes.
    val tracksById = remember(rendererData) { state.rendererData.tracks.associateBy { it.id } }
    // These holders let the long-lived pointerInput(Unit) loop, the key handler and drawBehind
    // read the latest events and state without restarting. pointerInput keyed on Unit would
    // otherwise keep the first values.
    val interaction = rememberUpdatedState(events)
    val interactionState = rememberUpdatedState(state)
    val selectedId = rememberUpdatedState(state.selectedId)
    val playingId = rememberUpdatedState(state.playingId)
    val isPlaying = rememberUpdatedState(state.isPlaying)
    val artworkZoom = rememberUpdatedState(state.settings.artworkZoom.toFloat())
    // Derived flag: whether nodes show the hand cursor at the current camera zoom.
    val zoomedIn = remember(viewState, artworkZoom.value) {
        derivedStateOf { ZoomFade.isVisible(viewState.camera.scale, artworkZoom.value) }
    }

    // Changes only when the artifact or renderer data instance changes, which restarts the layout
    // effect below.
    val sceneKey = rememberSceneRebuildKey(state.artifact, state.rendererData)
    // Target and queue ids are mapped to node indices again whenever the layout or the id lists
    // change.
    val targetIndices = rememberUpdatedState(
        remember(viewState.layout, state.targetTrackIds) {
            NodeIndexMapper.indicesOfNames(state.targetTrackIds, viewState.layout.indexById)
        }
    )
    val playlistIndices = rememberUpdatedState(
        remember(viewState.layout, state.queueTrackIds) {
            NodeIndexMapper.mapNamesToIndices(state.queueTrackIds, viewState.layout.indexById)
        }
    )
    // The stream runs only with more than one target and a light theme. For example, one target
    // gives false, and the flow state becomes null.
    val streamEnabled = if (targetIndices.value.size > 1) !LocalIsDarkTheme.current else false
    val flowAnimation = rememberQueueStreamFlow(streamEnabled)

    // A null artifact clears the scene and reports hover as cleared if clearScene says it changed.
    // Otherwise the layout is built off the main thread. A newer sceneKey cancels this run, and
    // withContext then throws instead of returning, so a stale layout is never applied.
    LaunchedEffect(sceneKey) {
        val artifactSnapshot = state.artifact ?: run {
            if (viewState.clearScene()) interaction.value.onHoverChanged(null)
            return@LaunchedEffect
        }
        layoutGeneration[0] += 1L
        val generation = layoutGeneration[0]
        val layout = withContext(Dispatchers.Default) {
            buildLayout(artifactSnapshot, state, generation)
        }
        // The camera is fitted to a new layout only while the user has not moved it, so rebuilds
        // keep the user's view.
        val fitOnLayout = !viewState.userMovedCamera
        if (viewState.applyLayout(layout, fitOnLayout)) interaction.value.onHoverChanged(null)
        // onReady fires after every applied layout, not only the first.
        interaction.value.onReady()
    }

    LaunchedEffect(viewState, state.focusedId) {
        viewState.focusedId = state.focusedId
    }

    // Layout, scope ids and key are captured before switching threads, so the background build and
    // the later apply use one consistent set.
    LaunchedEffect(viewState.layout, state.scopeTrackIds, state.scopeKey) {
        val layout = viewState.layout
        val scopeTrackIds = state.scopeTrackIds
        val scopeKey = state.scopeKey
        val selection = withContext(Dispatchers.Default) { buildSelection(layout, scopeTrackIds) }
        if (viewState.applySelection(selection, scopeKey)) interaction.value.onHoverChanged(null)
    }

    // Regions rebuild when the layout or the grid size changes. The log line records counts for
    // the result.
    LaunchedEffect(viewState.layout, state.settings.regionGridN) {
        val layout = viewState.layout
        val regions = withContext(Dispatchers.Default) { buildFlowField(layout, state) }
        viewState.applyRegions(regions)
        AppLogger.instance.log("NativeFlowField") {
            "region labels: count=${regions.leafCount} lists=${layout.listIds.size} nodes=${layout.nodeCount} " +
                "rdTracks=${state.rendererData.tracks.size} rdLists=${state.rendererData.lists.size} " +
                "showLabels=${state.settings.showLabels} labelZoom=${state.settings.labelZoom} " +
                "typefaces=${renderer.typefaceCount()}"
        }
    }

    // Clipping keeps the scene and the tooltip inside this box.
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The viewport is updated only for non-zero sizes, so camera math never divides by an
        // empty view.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { size ->
                    if (size.width > 0 && size.height > 0) viewState.setViewport(size.width, size.height)
                }
                // Drag pans; a press that barely moves activates the node under it.
                .pointerInput(Unit) {
                    // Travel is the sum of |dx|+|dy|. On touch, moves of 7 then 6 px give 7 (no
                    // pan), then 13 > 12, so panning starts with the second move. The first 7 px
                    // are never applied.
                    val dragSlop = if (isTouchPlatform()) 12f else 2f
                    awaitPointerEventScope {
                        // Loops for the gesture's lifetime. pointerInput(Unit) never restarts, so
                        // it reads state through the holders above.
                        while (true) {
                            val event = awaitPointerEvent()
                            // Events with no changes are skipped.
                            val change = event.changes.firstOrNull() ?: continue
                            // The wheel zooms about the pointer: whole clicks where the system
                            // reports them, else the scroll's own delta.
                            if (event.type == PointerEventType.Scroll) {
                                // When no system wheel delta is available, the raw vertical scroll
                                // delta is used. The zoom is anchored at the pointer position.
                                val clicks = extractWheelDelta(event) ?: change.scrollDelta.y
                                viewState.zoomAt(FlowFieldCamera.scaledOffset(clicks), change.position.x, change.position.y)
                                change.consume()
                                continue
                            }
                            val touch = change.type == PointerType.Touch
                            // A moving pointer with no button down only updates the hover.
                            if (!change.pressed) {
                                hoverAt(
                                    viewState, interaction.value, viewState.viewportWidth, viewState.viewportHeight,
                                    change.position.x, change.position.y, artworkZoom.value, touch, density,
                                )
                                continue
                            }
                            // A press takes focus so that arrow, zoom and Enter keys reach
                            // onKeyEvent.
                            focusRequester.requestFocus()
                            var last = change.position
                            var travelled = 0f
                            // Tracks the drag until release, or until an event with no changes.
                            // Each move is consumed.
                            while (true) {
                                val next = awaitPointerEvent().changes.firstOrNull() ?: break
                                if (!next.pressed) break
                                val dx = next.position.x - last.x
                                val dy = next.position.y - last.y
                                travelled += abs(dx) + abs(dy)
                                if (travelled > dragSlop) viewState.pan(dx, dy)
                                last = next.position
                                next.consume()
                            }
                            // A press that stayed within the slop counts as a tap. Hover is
                            // re-tested at the release point, and a hit node is activated. A drag
                            // never activates a node.
                            if (travelled <= dragSlop) {
                                hoverAt(
                                    viewState, interaction.value, viewState.viewportWidth, viewState.viewportHeight,
                                    last.x, last.y, artworkZoom.value, touch, density,
                                )
                                if (viewState.hoverIndex >= 0) {
                                    activateHover(
                                        viewState, interaction.value, selectedId.value, isPlaying.value,
                                        playingId.value,
                                    )
                                }
                            }
                        }
                    }
                }
                .then(if (isHovering && zoomedIn.value) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { event ->
                    handleKey(event, viewState, interaction.value, selectedId.value, isPlaying.value, playingId.value)
                }
                .drawBehind {
                    // Values are read once at the start of the draw, so one frame uses a single
                    // layout, camera and selection.
                    val current = interactionState.value
                    val layout = viewState.layout
                    val camera = viewState.camera
                    val selection = viewState.selection
                    val regions = viewState.regions
                    val smoothedZoom = viewState.smoothedLabelZoom
                    // Smoothed label zoom follows the camera; otherwise the configured zoom applies.
                    val labelZoom = if (smoothedZoom > 0f) max(smoothedZoom, 40f) * 1.2f else current.settings.labelZoom.toFloat()
                    val frameTick = viewState.frameTick
                    drawRect(backgroundColor)
                    // With no nodes, or a negative frameTick, only the background is drawn.
                    if (layout.nodeCount > 0 && frameTick >= 0) {
                        // -1 when nothing is selected or the selected id is not in the current
                        // layout.
                        val selectedIndex = current.selectedId?.let { layout.indexById[it] } ?: -1
                        val hoverIndex = viewState.hoverIndex
                        // The hover index is bounds-checked because it may come from a larger,
                        // earlier layout.
                        val hoveredId = if (hoverIndex in 0 until layout.nodeCount) layout.nodeIds[hoverIndex] else null
                        val overlayMode = FlowFieldInteractionResolver.overlayMode(
                            hoveredId, current.selectedId, current.isPlaying, current.playingId,
                        )
                        // The renderer gets the node radius both in pixels (density applied) and
                        // unscaled, as NodeSizing computes for the node count and scale.
                        drawIntoSkiaCanvas(this, backgroundArgb) { canvas ->
                            renderer.draw(
                                canvas, layout, camera, selection, regions, current.settings, labelZoom,
                                size.width, size.height, selectedIndex, buffers, artwork, hoverIndex, overlayMode,
                                NodeSizing.radiusPx(layout.nodeCount, current.nodeScale, density),
                                NodeSizing.radius(layout.nodeCount, current.nodeScale),
                                targetIndices.value, flowAnimation.value, current.renderOptions, playlistIndices.value,
                            )
                        }
                    }
                },
        )
        // Placed after the scene in the Box, so the tooltip draws on top of it.
        FlowFieldTooltip(viewState, tracksById, events.onTooltipClick)
    }
}

/**
 * Lightweight hover tooltip. Lives outside the scene-drawing modifiers so it is not affected by
 * pan/zoom transforms. Positioned next to the hovered node's screen position and kept inside the view.
 */
@Composable
private fun FlowFieldTooltip(
    viewState: FlowFieldViewState,
    tracksById: Map<String, FlowFieldTrackPresentation>,
    onTooltipClick: ((String) -> Unit)?,
) {
    // Nothing shows if there is no hover, if the index is beyond the current layout, or if the
    // node's id has no track presentation.
    val index = viewState.hoverIndex
    if (index < 0) return
    val layout = viewState.layout
    if (index >= layout.nodeCount) return
    val track = tracksById[layout.nodeIds[index]] ?: return
    val w = viewState.viewportWidth
    val h = viewState.viewportHeight
    // Before the first non-zero size there is no viewport to place against.
    if (w <= 0f || h <= 0f) return
    val camera = viewState.camera
    // The node's world position is mapped to screen pixels with the current camera.
    val sx = camera.toScreenX(layout.xs[index], w)
    val sy = camera.toScreenY(layout.ys[index], h)
    val artists = track.artists.joinToString(", ")
    // Starts as IntSize.Zero and is updated by onSizeChanged. It is read inside the offset lambda,
    // so a new measured size re-places the pill.
    val measured = remember { mutableStateOf(IntSize.Zero) }
    FlowFieldTooltipPill(
        title = track.title,
        subtitle = artists,
        onClick = onTooltipClick?.let { onClick ->
            { onClick(track.id) }
        },
        modifier = Modifier
            .offset { tooltipOffsetOf(sx, sy, w, h, measured.value) }
            .onSizeChanged { measured.value = it },
    )
}

/** Tooltip pill: a one-line title and, when not empty, a one-line subtitle. */
@Composable
fun FlowFieldTooltipPill(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Width is capped at 280 dp. The pill is clickable only when a click handler exists.
    Column(
        modifier = modifier
            .widthIn(max = 280.dp)
            .background(tooltipBackground, RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("flow-field-tooltip"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(text = title, style = titleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // With an empty artists string, the pill shows only the title.
        if (subtitle.isNotEmpty()) {
            BasicText(text = subtitle, style = subtitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Places the tooltip below-right of the point, clamped so it stays inside the parent box. */
private fun tooltipOffsetOf(x: Float, y: Float, maxW: Float, maxH: Float, size: IntSize): IntOffset {
    // For a 400×300 view and a 120×40 pill, the point (100, 50) gives (114, 64). At x = 350 the x
    // offset clamps to 280. A pill wider than the view pins to 0.
    val maxX = (maxW - size.width).coerceAtLeast(0f)
    val maxY = (maxH - size.height).coerceAtLeast(0f)
    val offsetX = (x + 14f).coerceIn(0f, maxX)
    val offsetY = (y + 14f).coerceIn(0f, maxY)
    return IntOffset(offsetX.roundToInt(), offsetY.roundToInt())
}

/** Hit-tests the node under a screen point and reports hover changes. */
private fun hoverAt(
    viewState: FlowFieldViewState,
    events: FlowFieldGraphViewEvents,
    width: Float,
    height: Float,
    x: Float,
    y: Float,
    artworkZoom: Float,
    isTouch: Boolean,
    densityScale: Float,
) {
    // An empty layout clears any hover and reports null if it changed.
    val layout = viewState.layout
    if (layout.nodeCount == 0) {
        if (viewState.updateHoverIndex(-1)) events.onHoverChanged(null)
        return
    }
    val camera = viewState.camera
    // The pointer is converted to world units. Dividing the pixel radius by the scale keeps the
    // hit area constant on screen: 20 px at scale 2 is 10 world units.
    val worldX = camera.toWorldX(x, width)
    val worldY = camera.toWorldY(y, height)
    val radius = HitRadius.radiusPx(camera.scale, artworkZoom, isTouch, densityScale) / camera.scale
    // An index of -1 means no node lies within the radius.
    val index = nearestNodeIndex(layout.grid, layout.xs, layout.ys, worldX, worldY, radius)
    // Hover is reported only when updateHoverIndex signals a change, so repeated moves over one
    // node send one event.
    if (viewState.updateHoverIndex(index)) {
        events.onHoverChanged(if (index >= 0) layout.nodeIds[index] else null)
    }
}

/** Resolves and dispatches the action for activating the hovered node. */
private fun activateHover(
    viewState: FlowFieldViewState,
    events: FlowFieldGraphViewEvents,
    selectedId: String?,
    isPlaying: Boolean,
    playingId: String?,
) {
    val layout = viewState.layout
    val index = viewState.hoverIndex
    // A hover index outside the layout resolves as no hovered node.
    val hoveredId = if (index in 0 until layout.nodeIds.size) layout.nodeIds[index] else null
    // The click action depends on the hovered, selected and playing ids, and on whether playback
    // is running.
    val action = FlowFieldInteractionResolver.resolveClick(hoveredId, selectedId, isPlaying, playingId)
    FlowFieldInteractionResolver.dispatch(action, selectedId, events)
}

/** Moves the hover to the node nearest the camera centre. */
private fun hoverAtCenter(viewState: FlowFieldViewState, events: FlowFieldGraphViewEvents) {
    val layout = viewState.layout
    if (layout.nodeCount == 0) return
    val camera = viewState.camera
    // Only nodes that pass the current selection's predicate can become the centre hover.
    val index = layout.findNearest(camera.x, camera.y, predicate = viewState.selection.predicate)
    if (viewState.updateHoverIndex(index)) {
        events.onHoverChanged(if (index >= 0) layout.nodeIds[index] else null)
    }
}

private fun handleKey(
    event: KeyEvent,
    viewState: FlowFieldViewState,
    events: FlowFieldGraphViewEvents,
    selectedId: String?,
    isPlaying: Boolean,
    playingId: String?,
): Boolean {
    // Only key-down events act. Key-up returns false.
    if (event.type != KeyEventType.KeyDown) return false
    val handled = when (event.key) {
        // Left pans by +40 px on x and Right by -40. Up and Down do the same on y.
        Key.DirectionLeft -> { viewState.pan(KEY_PAN, 0f); true }
        Key.DirectionRight -> { viewState.pan(-KEY_PAN, 0f); true }
        Key.DirectionUp -> { viewState.pan(0f, KEY_PAN); true }
        Key.DirectionDown -> { viewState.pan(0f, -KEY_PAN); true }
        Key.Plus, Key.Equals -> { viewState.zoomStep(true); true }
        Key.Minus -> { viewState.zoomStep(false); true }
        // Zero resets the camera for the current viewport size.
        Key.Zero -> { viewState.resetView(viewState.viewportWidth, viewState.viewportHeight); true }
        // Enter is always consumed, even when nothing is hovered.
        Key.Enter -> {
            if (viewState.hoverIndex >= 0) activateHover(viewState, events, selectedId, isPlaying, playingId)
            true
        }
        else -> false
    }
    // After moving the camera, hover follows the node at the centre.
    if (handled && event.key != Key.Enter) hoverAtCenter(viewState, events)
    // Unhandled keys return false so that parent handlers can receive them.
    return handled
}

/** Bumps the key only when the artifact or renderer data instance changes. */
@Composable
private fun rememberSceneRebuildKey(
    artifact: FlowFieldArtifact?,
    data: FlowFieldRendererData?,
): Int {
    // The holder is plain remembered storage. The generation is bumped and returned in the same
    // composition.
    val holder = remember { FlowFieldHolder() }
    // Identity comparison means a new but equal artifact or data object still triggers a rebuild.
    if (holder.artifact !== artifact || holder.rendererData !== data) {
        holder.artifact = artifact
        holder.rendererData = data
        holder.generation++
    }
    return holder.generation
}

/**
 * Drives the queue-stream phase in [0, 1) over a 12 s cycle, updated at most once per
 * [frameIntervalNanos]; null while disabled.
 */
@Composable
private fun rememberQueueStreamFlow(enabled: Boolean): State<Float?> {
    // Holds null while disabled, otherwise the current phase.
    val target = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(enabled) {
        if (!enabled) {
            target.value = null
            return@LaunchedEffect
        }
        // lastTick starts as null, so the first frame always updates.
        var lastTick: Long? = null
        while (true) {
            withFrameNanos { now ->
                val last = lastTick
                // With a 33 ms interval, a frame 16 ms after the last update is skipped and one 33
                // ms after it updates. With a 0 interval, every frame passes.
                if (last == null || now - last >= frameIntervalNanos) {
                    lastTick = now
                    // Frame time modulo the cycle, divided by the cycle. At 15 s this gives 3 s /
                    // 12 s = 0.25.
                    target.value = (now % QUEUE_STREAM_CYCLE_NANOS).toFloat() / QUEUE_STREAM_CYCLE_NANOS
                }
            }
        }
    }
    // Returned as State so that drawBehind reads the newest phase through flowAnimation.value.
    return target
}
