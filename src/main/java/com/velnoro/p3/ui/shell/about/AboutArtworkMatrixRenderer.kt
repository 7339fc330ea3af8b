/*
 * Draws a grid of rounded tiles on a canvas that drifts diagonally, wraps at the edges and pushes
 * tiles away from the pointer with a per-frame spring simulation. Artwork bitmaps load in parallel
 * on a capped IO dispatcher through produceState and are published one by one, and each tile fades
 * in after its own shuffled delay. When placeholders are requested and there are no items, every
 * tile shows a placeholder image instead. In Gallery mode the whole layer crossfades to randomly
 * picked gallery bitmaps. Pointer input writes touchPosition and pressed, the frame loop reads
 * them and writes offsets and homeOffset, and the Canvas reads all of this state while drawing.
 */
package com.velnoro.p3.ui.shell.about

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.AppTheme
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lanvera.composeapp.generated.resources.Res

/**
 * Side length of one tile. The grid pitch adds the theme's medium spacing to it.
 */
private val cellSize = 40.dp

/**
 * Artwork, placeholder and gallery loads share this dispatcher, so at most eight of them run at
 * once.
 */
private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(8)

/**
 * Resource paths read by loadAboutGalleryImageBytes through the generated Res accessor.
 */
private val aboutGalleryImagePaths =
    listOf(
        "files/about-gallery/about-img-robin.jpg",
        "files/about-gallery/about-img-sage.jpg",
        "files/about-gallery/about-img-quinn.jpg",
    )

// Images that fail to load are skipped.
suspend fun loadAboutGalleryImageBytes(): List<ByteArray> =
    aboutGalleryImagePaths.mapNotNull { path ->
        runCatching { Res.readBytes(path) }.getOrNull()
    }

@Composable
fun AboutArtworkMatrixRenderer(
    items: List<ImageItem>,
    showPlaceholders: Boolean,
    mode: AboutArtworkMode,
    physics: AboutPhysicsSettings,
    loaders: AboutImageLoaders,
    modifier: Modifier = Modifier,
) {
    // Placeholder mode applies only when placeholders are requested and the item list is empty. In
    // that mode every cell is treated as having a null item.
    val hasConfigFallbackArtwork = showPlaceholders && items.isEmpty()
    // The producer restarts whenever items changes. The exposed map only ever holds items whose
    // bitmap actually loaded.
    val artworkItems by produceState(initialValue = emptyMap<ImageItem, ImageBitmap>(), items) {
        val loadedImages = linkedMapOf<ImageItem, ImageBitmap>()
        // Duplicates are dropped so each distinct item loads once. Shuffling randomises the order
        // in which loads are launched.
        val shuffledItems = items.distinct().shuffled()
        // The capacity equals the number of jobs, so no sender ever suspends while waiting for the
        // receiver.
        val loadedResults = Channel<Pair<ImageItem, ImageBitmap?>>(shuffledItems.size)
        val loadJobs =
            shuffledItems.map { item ->
                launch(ioDispatcher) {
                    // A load that throws becomes a null result instead of failing the whole
                    // producer.
                    loadedResults.send(item to runCatching { loaders.loadArtwork(item) }.getOrNull())
                }
            }
        // Publish each image as soon as it has been loaded.
        repeat(shuffledItems.size) {
            val (item, bitmap) = loadedResults.receive()
            if (bitmap != null) {
                loadedImages[item] = bitmap
                // A new map snapshot is assigned each time because reassigning the same mutated
                // instance would not count as a state change.
                value = loadedImages.toMap()
            }
        }
        loadJobs.joinAll()
    }
    // Keyed on the fallback flag. The placeholder loads only in placeholder mode and resets to
    // null when that mode ends.
    val placeholderBitmap by produceState<ImageBitmap?>(initialValue = null, hasConfigFallbackArtwork) {
        value =
            if (hasConfigFallbackArtwork) {
                withContext(ioDispatcher) { loaders.loadPlaceholder() }
            } else {
                null
            }
    }
    // Has no key, so the gallery loads once while this composable stays in composition. Null
    // entries are dropped.
    val galleryImages by produceState<List<ImageBitmap>>(initialValue = emptyList()) {
        value = withContext(ioDispatcher) { loaders.loadGallery().filterNotNull() }
    }
    val density = LocalDensity.current
    val cellPx = with(density) { cellSize.toPx() }
    val cornerPx = with(density) { AppTheme.radii.small.toPx() }
    // The pitch is the cell size plus spacing. For example, a 40dp cell with 8dp spacing at
    // density 2 gives a 96px pitch.
    val cellPitchPx = with(density) { (cellSize + AppTheme.spacing.md).toPx() }

    var surfaceSize by remember { mutableStateOf(IntSize.Zero) }
    var pressed by remember { mutableStateOf(false) }
    var touchPosition by remember { mutableStateOf<Offset?>(null) }
    var homeOffset by remember { mutableStateOf(Offset.Zero) }
    // Starts as a zero-sized surface until onSizeChanged reports the real size, so the column and
    // row counts depend on the measured canvas.
    val (columns, rows) = computeGridSize(surfaceSize.width.toFloat(), surfaceSize.height.toFloat(), cellPitchPx)
    val cellCount = columns * rows
    // Each cell gets a random gallery image. The choice is re-rolled only when the cell count or
    // the gallery list changes, so recompositions keep the same arrangement.
    val artworkCellImages =
        remember(cellCount, galleryImages) {
            if (galleryImages.isEmpty()) {
                emptyList()
            } else {
                List(cellCount) { galleryImages.random() }
            }
        }
    // Goes to 1 only in Gallery mode with gallery images available. Otherwise the artwork stays
    // fully visible.
    val randomArtworkProgress by animateFloatAsState(
        targetValue = if (mode == AboutArtworkMode.Gallery && artworkCellImages.isNotEmpty()) 1f else 0f,
        animationSpec = tween(durationMillis = 500),
        label = "about-artwork-mode-crossfade",
    )
    // Each cell gets a random rank, and its delay is that rank times 8ms. With 100 cells, the last
    // cell starts fading at 792ms.
    val staggeredFadeDelays =
        remember(cellCount) {
            (0 until cellCount).shuffled().withIndex().associate { (fadeOrder, cellIndex) ->
                cellIndex to fadeOrder * 8L
            }
        }
    // Rebuilt on every composition by the per-cell blocks below and read by the Canvas lambda.
    val artworkCellAlphas = mutableMapOf<Int, Float>()
    for (cellIndex in 0 until cellCount) {
        // Must match the item chosen in the draw loop so that each alpha lines up with the bitmap
        // drawn for the same cell.
        val itemForCell = if (hasConfigFallbackArtwork) null else items.itemAtWrapped(cellIndex)
        // The item is part of the key, so a cell whose item changes gets fresh shown state and a
        // fresh fade animation.
        key("about-artwork-$cellIndex-$itemForCell") {
            var artworkCellShown by remember { mutableStateOf(false) }
            val artworkBitmap = artworkItems[itemForCell]
            val artworkCellAlpha by animateFloatAsState(
                targetValue = if (artworkCellShown) 1f else 0f,
                animationSpec = tween(durationMillis = physics.fadeDurationMs),
                label = "about-artwork-fade",
            )
            // Runs again when this item's bitmap arrives. It hides the tile first and then reveals
            // it after the cell's staggered delay.
            LaunchedEffect(itemForCell, artworkBitmap) {
                artworkCellShown = false
                // Cells without a loaded bitmap keep alpha 0, so the placeholder fallback used
                // when drawing them stays invisible.
                if (itemForCell == null || artworkItems[itemForCell] == null || hasConfigFallbackArtwork) return@LaunchedEffect
                // getValue cannot miss because the delays map is rebuilt for the same cellCount
                // that bounds this loop.
                delay(staggeredFadeDelays.getValue(cellIndex))
                artworkCellShown = true
            }
            artworkCellAlphas[cellIndex] = artworkCellAlpha
        }
    }
    val placeholderFadeAlphas = mutableMapOf<Int, Float>()
    if (hasConfigFallbackArtwork) {
        for (cellIndex in 0 until cellCount) {
            key("about-placeholder-$cellIndex") {
                var placeholderCellShown by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    // Placeholders wait one extra second before their staggered fade begins.
                    delay(1_000L + staggeredFadeDelays.getValue(cellIndex))
                    placeholderCellShown = true
                }
                val placeholderCellAlpha by animateFloatAsState(
                    targetValue = if (placeholderCellShown) 1f else 0f,
                    animationSpec = tween(durationMillis = physics.fadeDurationMs),
                    label = "about-placeholder-fade",
                )
                placeholderFadeAlphas[cellIndex] = placeholderCellAlpha
            }
        }
    }
    // Physics distances are given in dp and converted to pixels on every composition.
    val repulsionRadius = with(density) { physics.radius.toPx() }
    val repulsionMaxDisplacement = with(density) { physics.maxDisplacement.toPx() }
    val autoDriftSpeed = with(density) { physics.driftSpeed.toPx() }
    val heldRepulsionRadius = with(density) { physics.maximumHeldRadius.toPx() }
    val heldRepulsionVisualGrowSpeed = with(density) { physics.heldRadiusGrowSpeed.toPx() }
    val repulsionReleaseShrinkSpeed = with(density) { physics.heldRadiusReleaseSpeed.toPx() }
    // The offsets live in a snapshot list so that writes from the frame loop trigger a redraw. The
    // velocities are a plain list read only by the loop. Both lists are recreated, zeroed, when
    // the grid dimensions change.
    val repulsionOffsets = remember(columns, rows) { mutableStateListOf<Offset>().apply { repeat(cellCount) { add(Offset.Zero) } } }
    val repulsionVelocities = remember(columns, rows) { MutableList(cellCount) { Offset.Zero } }

    // Any change to these keys restarts the simulation and resets the drift and the eased radius.
    LaunchedEffect(
        items,
        surfaceSize,
        columns,
        rows,
        cellPx,
        cellPitchPx,
        repulsionRadius,
        repulsionMaxDisplacement,
        physics,
    ) {
        // A value of zero marks that no frame has been seen yet.
        var previousFrameTimeNanos = 0L
        homeOffset = Offset.Zero
        // The radius is eased toward its target instead of jumping when the pointer is pressed or
        // released.
        var visualRepulsionRadius = repulsionRadius
        while (true) {
            // With animations disabled, the tiles rest at their grid positions.
            val motionScale = currentCoroutineContext()[MotionDurationScale]?.scaleFactor ?: 1f
            if (motionScale <= 0f) {
                for (index in repulsionOffsets.indices) {
                    repulsionOffsets[index] = Offset.Zero
                    repulsionVelocities[index] = Offset.Zero
                }
                return@LaunchedEffect
            }
            withFrameNanos { frameTimeNanos ->
                val deltaSeconds =
                    if (previousFrameTimeNanos == 0L) {
                        0f
                    } else {
                        ((frameTimeNanos - previousFrameTimeNanos) / 1_000_000_000f)
                            .coerceAtMost(1f / 30f)
                    }
                previousFrameTimeNanos = frameTimeNanos
                // The first frame only records its timestamp.
                if (deltaSeconds == 0f) return@withFrameNanos

                val targetVisualRadius = if (pressed) heldRepulsionRadius else repulsionRadius
                val visualRadiusGrowRate =
                    if (pressed) {
                        heldRepulsionVisualGrowSpeed
                    } else {
                        repulsionReleaseShrinkSpeed
                    }
                visualRepulsionRadius =
                    visualRepulsionRadius.approach(targetVisualRadius, visualRadiusGrowRate * deltaSeconds)
                // The grid drifts left and down by autoDriftSpeed pixels per second on each axis.
                // At 30px/s and 60fps that is 0.5px per frame, and gridOffset wraps tiles back in.
                homeOffset =
                    homeOffset + Offset(-autoDriftSpeed * deltaSeconds, autoDriftSpeed * deltaSeconds)
                repeat(repulsionOffsets.size) { index ->
                    val tileOrigin = gridOffset(index, columns, rows, cellPitchPx, homeOffset)
                    val tileCenter = tileOrigin + repulsionOffsets[index]
                    // Distance from the displaced tile centre to the pointer, or MAX_VALUE when
                    // there is no pointer, which disables repulsion.
                    val touchDistance = touchPosition?.let { (tileCenter - it).getDistance() } ?: Float.MAX_VALUE
                    val repulsion =
                        if (touchPosition != null && touchDistance < visualRepulsionRadius && touchDistance > 0.001f) {
                            // Proximity is 1 at the pointer and 0 at the radius, and the falloff
                            // is squared. A tile halfway out gets a quarter of the strength.
                            val proximity = 1f - (touchDistance / visualRepulsionRadius)
                            val repulsionStrength = if (pressed) physics.heldRepulsionStrength else physics.repulsionStrength
                            (tileCenter - touchPosition!!).normalizeOrZero() * (repulsionStrength * proximity * proximity)
                        } else {
                            Offset.Zero
                        }
                    // This term pulls back toward home in proportion to displacement times
                    // physics.damping. The next term opposes velocity in proportion to
                    // physics.springStrength.
                    val retract = -repulsionOffsets[index] * physics.damping
                    val spring = -repulsionVelocities[index] * physics.springStrength
                    // Velocity is updated first, and the position step then uses the new velocity.
                    repulsionVelocities[index] = repulsionVelocities[index] + (repulsion + retract + spring) * deltaSeconds
                    repulsionOffsets[index] =
                        (repulsionOffsets[index] + repulsionVelocities[index] * deltaSeconds)
                            .limitLength(repulsionMaxDisplacement)
                }
            }
        }
    }
    Canvas(
        modifier =
            modifier
                .fillMaxSize()
                .alpha(0.4f)
                .onSizeChanged { surfaceSize = it }
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer in each event is tracked.
                            val change = event.changes.firstOrNull()
                            val cursorPosition = change?.position
                            when (event.type) {
                                PointerEventType.Move -> {
                                    touchPosition = cursorPosition
                                }
                                PointerEventType.Press -> {
                                    touchPosition = cursorPosition
                                    pressed = true
                                }
                                PointerEventType.Release -> {
                                    pressed = false
                                    // A lifted touch clears the position. A mouse keeps its hover
                                    // position, so repulsion continues after the button is
                                    // released.
                                    if (change?.type == PointerType.Touch) touchPosition = null
                                }
                                PointerEventType.Exit -> {
                                    // Leaving the surface clears both the position and the pressed
                                    // state.
                                    touchPosition = null
                                    pressed = false
                                }
                            }
                        }
                    }
                },
    ) {
        for (cellIndex in 0 until cellCount) {
            val item = if (hasConfigFallbackArtwork) null else items.itemAtWrapped(cellIndex)
            val tileOrigin = gridOffset(cellIndex, columns, rows, cellPitchPx, homeOffset)
            val tileCenter = tileOrigin + repulsionOffsets[cellIndex]
            // The gridOffset result is used as the tile's centre, and the rectangle is built
            // around it.
            val tileRect = Rect(tileCenter - Offset(cellPx / 2f, cellPx / 2f), Size(cellPx, cellPx))
            val cellClip =
                Path().apply {
                    addRoundRect(RoundRect(tileRect, cornerPx, cornerPx))
                }
            clipPath(cellClip, ClipOp.Intersect) {
                val artworkBitmap =
                    if (item == null) {
                        placeholderBitmap
                    } else {
                        // Cells whose artwork is missing fall back to the placeholder bitmap, but
                        // they use the artwork alpha for that cell.
                        artworkItems[item] ?: placeholderBitmap
                    }
                if (artworkBitmap != null) {
                    val artworkAlpha =
                        if (item == null) {
                            placeholderFadeAlphas[cellIndex] ?: 0f
                        } else {
                            artworkCellAlphas[cellIndex] ?: 0f
                        }
                    drawImage(
                        image = artworkBitmap,
                        dstOffset = IntOffset(tileRect.left.toInt(), tileRect.top.toInt()),
                        dstSize = IntSize(cellPx.toInt(), cellPx.toInt()),
                        alpha = artworkAlpha * (1f - randomArtworkProgress),
                    )
                }
                // getOrNull handles the empty list used when there are no gallery images.
                artworkCellImages.getOrNull(cellIndex)?.let { galleryBitmap ->
                    drawImage(
                        image = galleryBitmap,
                        dstOffset = IntOffset(tileRect.left.toInt(), tileRect.top.toInt()),
                        dstSize = IntSize(cellPx.toInt(), cellPx.toInt()),
                        alpha = randomArtworkProgress,
                    )
                }
            }
        }
    }
}

// Position of a tile in the drifting grid, wrapped so tiles leaving one edge re-enter at the other.
private fun gridOffset(index: Int, columns: Int, rows: Int, pitch: Float, homeOffset: Offset): Offset {
    val column = index % columns
    val row = index / columns
    // The grid starts two pitches before the origin. With a 96px pitch and no drift, column 3
    // lands at -192 + 288 = 96.
    val margin = 2 * pitch
    val width = columns * pitch
    val height = rows * pitch
    // Each axis is wrapped over the full grid span (columns or rows times pitch), with a lower
    // bound half a pitch before zero.
    val x = wrapModulo(-margin + column * pitch + homeOffset.x, -pitch / 2f, width)
    val y = wrapModulo(-margin + row * pitch + homeOffset.y, -pitch / 2f, height)
    return Offset(x, y)
}

// Moves towards the target by at most the given step without overshooting.
private fun Float.approach(target: Float, step: Float): Float =
    if (this < target) {
        (this + step).coerceAtMost(target)
    } else if (this > target) {
        (this - step).coerceAtLeast(target)
    } else {
        // Already at the target, so the value is returned unchanged.
        this
    }

/**
 * A zero-length offset returns zero instead of dividing by zero.
 */
private fun Offset.normalizeOrZero(): Offset = if (getDistance() == 0f) Offset.Zero else this / getDistance()

/**
 * Keeps the direction but caps the length. For example, (30, 40) with a maximum of 25 becomes (15,
 * 20).
 */
private fun Offset.limitLength(maxLength: Float): Offset =
    if (getDistance() <= maxLength) this else normalizeOrZero() * maxLength
