/*
 * Draws one frame of a zoomable point field onto a Skia canvas in a fixed order: speed-bucketed
 * star dots, a glow around the selection, trail connectors, artwork thumbnails, collision-checked
 * region labels, and last the selection rings with a play/pause disc. The single entry point draw
 * projects each node through the camera, culls it against the view, and hands packed coordinate
 * arrays to helper painters. Scratch arrays come from the caller's buffers object. The renderer
 * itself keeps paints, fonts, glow tuning copied from the render params, and per-label state keyed
 * by the layout timestamp, so labels placed in one frame are tried first in the next. Label
 * placement records candidates first, then runs greedy passes that test each new box against the
 * boxes already inked this frame.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.ui.graphics.toArgb
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRenderParams
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldInteractionResolver
import com.velnoro.p3.ui.components.flowfield.scene.RegionLabelTone
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldCamera
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldSelection
import com.velnoro.p3.ui.components.flowfield.scene.FlowField
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldSpeed
import com.velnoro.p3.ui.components.flowfield.scene.RegionLabelResolver
import com.velnoro.p3.ui.components.flowfield.scene.ZoomFade
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path
import org.jetbrains.skia.Rect
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Renders the flow field onto a Skia [Canvas]: six speed-bucket star layers,
 * the glow for the selection, trail connectors, artwork thumbnails, region
 * labels, and the hover/selection rings with the play/pause overlay.
 *
 * Per-frame scratch (screen positions, sort keys, label candidates) lives on
 * the [FlowFieldBuffers] passed into [draw].
 */
class FlowFieldRenderer(private val listener: FrameListener? = null) {

    /**
     * The six matches the six speed buckets that drawStars loops over; the bucket index is passed
     * to this painter on each call.
     */
    private val starRenderer = StarRenderer(6)
    private val glowRenderer = GlowPainter()
    private val artworkPaint = Paint().apply { isAntiAlias = true }
    /**
     * Every artwork image uses this fixed 96 by 96 source region, which drawArtwork scales into a
     * square of the current card size.
     */
    private val artworkSourceRect = Rect.makeWH(96f, 96f)
    private val labelFillPaint = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
    /**
     * These paints are shared by all labels; drawLabel reassigns colour and stroke width for each
     * label, so they only ever hold the most recent label's state.
     */
    private val labelStrokePaint = Paint().apply { isAntiAlias = true; mode = PaintMode.STROKE; strokeJoin = PaintStrokeJoin.ROUND }
    private val labelBackdropPaint = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
    // Fonts are constructed once, not per frame.
    private val regularTypeface = typefaceOf(400)
    /**
     * Each typeface may be null. typefaceCount reports how many were found, and only the regular
     * one affects whether labels are supported.
     */
    private val mediumTypeface = typefaceOf(500)
    private val boldTypeface = typefaceOf(600)
    /**
     * The size of each font is overwritten in drawLabel before it is used, so 12 is only an
     * initial value.
     */
    private val regularFont = Font(regularTypeface, 12f)
    private val mediumFont = Font(mediumTypeface, 12f)
    private val boldFont = Font(boldTypeface, 12f)

    // When Skia fonts are in use, labels need a usable regular typeface;
    // otherwise labels go through the platform text path.
    private val labelsSupported = if (fontsSupported()) {
        // A null regular typeface disables labels entirely, even when medium or bold were found.
        regularTypeface?.let { FontFallback.isUsable(it) } ?: false
    } else {
        true
    }

    /**
     * Supplies the text for each label index. beginFrame is called with the layout timestamp
     * before any textFor call in a frame.
     */
    private val labelText = LabelText()

    // Render-tuning mirrored off the params snapshot.
    private var renderParams = null as FlowFieldRenderParams?
    private var glowRadii = FloatArray(0)
    /**
     * updateGlowPasses rebuilds these three arrays together, so glowScratch always has one slot
     * per preset radius.
     */
    private var glowAlphas = FloatArray(0)
    private var glowScratch = FloatArray(0)

    /**
     * These counters cap each kind of debug message at five. drawLabels resets all three when the
     * flow field's leaf count changes.
     */
    private var gateLogCount = 0
    private var regionLogCount = 0
    private var inkLogCount = 0
    /**
     * Starts at -1, so the first drawLabels call always sees a change and resets the log counters.
     */
    private var lastModelCount = -1

    // Region-label survival state. labelPlaced records which labels were inked
    // for the current view key, so previously placed labels ink first next frame.
    private var lastViewKey = Long.MIN_VALUE
    /**
     * Indexed by model index ci and sized to layout.listIds.size by ensureCaches. labelsDrawn lets
     * the below-zoom branch skip clearing this array when nothing was set.
     */
    private var labelPlaced = BooleanArray(0)
    private var labelsDrawn = false
    // Whether region emphasis is active for this frame.
    private var emphasisActive = false
    // Label width caches for the platform text path:
    private var cachedLabelScale = FloatArray(0)
    /**
     * All four arrays are indexed by label index. They are only read and written on the platform
     * text path, when no Skia font is in use.
     */
    private var cachedDetail = BooleanArray(0)
    private var cachedWidth = FloatArray(0)
    private var cachedGlyphCount = IntArray(0)

    // Selection / hover overlay: the selected + hovered rings, dimmer neighbor
    // rings, and the centered play/pause disc with its glyph.
    private val lineStrokePaint = Paint().apply { isAntiAlias = true; mode = PaintMode.STROKE }
    private val overlayDiscPaint = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
    private val overlayIconPaint = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
    // The play + pause glyphs as Skia paths parsed once from SVG path data
    // in a 256-unit glyph space.
    private val playPath = Path.makeFromSVGString(
        "M232,128a15.76,15.76,0,0,1-7.33,13.34L88.64,229.34A16,16,0,0,1,64,216V40A16,16,0,0,1,88.64,26.66l136,88A15.76,15.76,0,0,1,232,128Z")
    private val pausePath = Path.makeFromSVGString(
        "M216,48V208a16,16,0,0,1-16,16H164a16,16,0,0,1-16-16V48a16,16,0,0,1,16-16h36A16,16,0,0,1,216,48ZM92,32H56A16,16,0,0,0,40,48V208a16,16,0,0,0,16,16H92a16,16,0,0,0,16-16V48A16,16,0,0,0,92,32Z")

    // Trail connectors between the ids of the current trail.
    private val connectorRenderer = TrailPainter()

    companion object {
        // The alpha byte is masked off so the backdrop colour can OR in its own alpha. The
        // ContrastPrimary tone is read once for the whole class.
        private val inkRgb = DesignColors.ContrastTheme.ContrastPrimary.tone1.toArgb() and 0x00FFFFFF

        /** Alpha of the label backdrop box: follows the artwork fade, capped by the label alpha. */
        fun backdropAlpha(artFade: Float, labelAlpha: Float): Float =
            artFade * 0.9f * labelAlpha.coerceIn(0f, 1f)

        // drawLabels passes effectiveArea in as emphasis, so the logged flag shows whether a
        // selection or hover list is active.
        private fun describeGateClosed(
            scale: Float,
            effectiveLabelZoom: Float,
            emphasis: Boolean,
            layout: FlowField,
        ): String =
            "region labels: gated out — scale=$scale < effectiveLabelZoom=$effectiveLabelZoom " +
                "(emphasis=$emphasis, modelCount=${layout.leafCount})"

        private fun describeGatePassed(
            scale: Float,
            effectiveLabelZoom: Float,
            emphasis: Boolean,
            layout: FlowField,
        ): String =
            "region labels: gate passed — scale=$scale " +
                "effectiveLabelZoom=$effectiveLabelZoom emphasis=$emphasis " +
                "modelCount=${layout.leafCount}"

        // The emphasis suffix is appended only when the flag is true; the if expression is the
        // right-hand operand of the concatenation.
        private fun describeLabelCount(placed: Int, layout: FlowField, emphasis: Boolean): String =
            "region labels: placed=$placed of modelCount=${layout.leafCount}" +
                if (emphasis) " (emphasis)" else ""

        // The message is built only when the logger evaluates the lambda passed from drawLabel. A
        // null font is reported as the platform text path.
        private fun describeLabelInk(
            placed: Int,
            scale: Float,
            rankQ: Float,
            band: Int,
            detail: Float,
            fontSize: Float,
            weightBand: Int,
            font: Font?,
            alpha: Float,
            fillA: Int,
            strokeA: Int,
            total: Float,
            text: String,
        ): String =
            "region labels: ink placed=$placed scale=$scale rankQ=$rankQ band=$band detail=$detail " +
                "fontSize=$fontSize weightBand=$weightBand typeface=${font?.typeface?.familyName ?: "platform"} " +
                "alpha=$alpha fillA=$fillA strokeA=$strokeA total=$total text=$text"
    }

    /** How many of the label typefaces (regular, medium, bold) were found. */
    fun typefaceCount(): Int = listOfNotNull(regularTypeface, mediumTypeface, boldTypeface).size

    /** Whether region labels can be drawn in this runtime. */
    fun labelsEnabled(): Boolean = labelsSupported

    /**
     * The check compares by reference. A new params snapshot object triggers a rebuild even when
     * its values are equal, and the same object skips all copying.
     */
    private fun updateGlowPasses(params: FlowFieldRenderParams) {
        if (renderParams === params) return
        renderParams = params
        // Each preset is converted to Float once, so the per-frame glow loop does no conversions;
        // glowScratch receives the size-scaled radii every frame.
        glowRadii = FloatArray(params.glowPassRadii.size) { params.glowPassRadii[it].toFloat() }
        glowAlphas = FloatArray(params.glowPassAlphas.size) { params.glowPassAlphas[it].toFloat() }
        glowScratch = FloatArray(glowRadii.size)
    }

    private fun ensureCaches(key: Long, count: Int) {
        // The caches survive while the layout timestamp is unchanged and the arrays already cover
        // count entries. A new timestamp or a larger list resets every label to not placed.
        if (key == lastViewKey && labelPlaced.size >= count) return
        labelPlaced = BooleanArray(count)
        lastViewKey = key
        labelsDrawn = false
        // NaN sentinel: never equals a font size, so the width cache misses until measured.
        cachedLabelScale = FloatArray(count) { Float.NaN }
        cachedDetail = BooleanArray(count)
        cachedWidth = FloatArray(count)
        cachedGlyphCount = IntArray(count)
    }

    fun draw(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        selection: FlowFieldSelection,
        flowField: FlowField,
        params: FlowFieldVisualParams,
        baseZoom: Float,
        viewW: Float,
        viewH: Float,
        selectedIndex: Int,
        buffers: FlowFieldBuffers,
        artwork: ImageSource?,
        hoverIndex: Int,
        overlayMode: FlowFieldInteractionResolver.OverlayMode,
        starMinRadiusPx: Float,
        starMinAlpha: Float,
        trailIds: IntArray?,
        trailAccent: Float?,
        regionEmphasis: Boolean,
        ringNeighborIds: IntArray?,
    ) {
        // Nothing is drawn, and neither listener callback fires, when the layout is empty or the
        // view has no area.
        if (layout.nodeCount == 0 || viewW <= 0f || viewH <= 0f) return

        // Cleared at the start of every drawn frame, so labels queued for the platform text path
        // come only from this frame.
        PendingLabels.clear()
        listener?.onFrameStart()
        // The star buffer must hold one x,y pair per node before drawStars writes into it.
        buffers.ensureStarCapacity(layout.nodeCount)
        drawStars(canvas, layout, camera, params, viewW, viewH, buffers, starMinRadiusPx, starMinAlpha)
        drawGlow(canvas, layout, camera, selection, params, viewW, viewH, buffers, selectedIndex, hoverIndex)
        // Connectors draw after the stars and glow, under the artwork.
        if (trailIds != null && trailIds.size > 1) {
            // A connector needs at least two trail ids, which is why the size check above requires
            // more than one.
            connectorRenderer.drawTrail(canvas, layout, camera, trailIds, trailAccent, viewW, viewH)
        }
        // Artwork is drawn after the connectors and before the labels and the overlay, so labels
        // and rings are painted over the thumbnails.
        drawArtwork(
            canvas, layout, camera, selection, params, artwork, viewW, viewH,
            buffers, selectedIndex, hoverIndex,
        )
        // Labels come after artwork, so any backdrop box sits above the thumbnails. The overlay
        // rings are drawn last and sit above the labels.
        drawLabels(canvas, layout, camera, selection, flowField, params, baseZoom, selectedIndex, regionEmphasis, viewW, viewH, buffers)
        drawSelectionOverlay(
            canvas, layout, camera, selection, params, artwork != null,
            selectedIndex, hoverIndex, overlayMode, viewW, viewH, ringNeighborIds,
        )

        // onFrameEnd fires only for frames that got past the early return, so it always pairs with
        // onFrameStart.
        listener?.onFrameEnd()
    }

    // The selected + hovered rings, dimmer rings for the neighbors, and the
    // centered play/pause disc over the hovered point.
    private fun drawSelectionOverlay(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        selection: FlowFieldSelection,
        params: FlowFieldVisualParams,
        hasArtwork: Boolean,
        selectedIndex: Int,
        hoverIndex: Int,
        overlayMode: FlowFieldInteractionResolver.OverlayMode,
        viewW: Float,
        viewH: Float,
        ringNeighborIds: IntArray?,
    ) {
        val render = params.render
        val scaleNow = camera.scale
        val artworkZoom = params.artworkZoom.toFloat()
        // Rings hug the shown artwork (plus padding) while artwork is visible, else a flat radius.
        val showArtwork = hasArtwork && ZoomFade.fadeAlpha(scaleNow, artworkZoom) > 0f
        // artworkHalf uses the same ZoomFade.labelScale value as drawArtwork, so the rings and the
        // disc match the card half-size while artwork is fading in.
        val artworkHalf = if (showArtwork) ZoomFade.labelScale(scaleNow, artworkZoom) / 2f else 0f

        // Evaluated at each call site, but all of its inputs are fixed for the frame, so every
        // ring in one frame gets the same radius.
        fun ringRadius(): Float =
            if (showArtwork) artworkHalf + render.ringArtworkPadPx.toFloat()
            else render.ringFlatRadiusPx.toFloat()

        // Colours from params are treated as plain RGB and get a full alpha byte forced on.
        val selectedOpaque = opaqueOf(render.ringSelectedColorRgb)
        val hoverOpaque = opaqueOf(render.ringHoverColorRgb)

        // Neighbors: thin connector segments from the selected point + a dimmer ring each.
        if (ringNeighborIds != null && ringNeighborIds.isNotEmpty()) {
            val radius = ringRadius()
            // withAlphaOf ORs the alpha into the top byte. At 0.9 it gives (0.9 * 255).toInt() =
            // 229, so neighbour rings are slightly translucent; the connector lines at 0.35 get
            // 89.
            val neighborColor = withAlphaOf(render.ringSelectedColorRgb, 0.9f)
            // When the selected index is out of range, neighbours still get rings but no connector
            // lines, and sx0 and sy0 stay unused at zero.
            val selectedOnScreen = selectedIndex in 0 until layout.nodeCount
            val sx0 = if (selectedOnScreen) camera.toScreenX(layout.xs[selectedIndex], viewW) else 0f
            val sy0 = if (selectedOnScreen) camera.toScreenY(layout.ys[selectedIndex], viewH) else 0f
            for (nid in ringNeighborIds) {
                // Invalid ids and the selected node itself are skipped, so the selected point does
                // not get an extra ring in the neighbour colour.
                if (nid !in 0 until layout.nodeCount || nid == selectedIndex) continue
                if (selectedOnScreen) {
                    // lineStrokePaint is shared with drawRing, so its colour and width are reset
                    // before each line.
                    lineStrokePaint.color = withAlphaOf(render.ringSelectedColorRgb, 0.35f)
                    lineStrokePaint.strokeWidth = 1f
                    canvas.drawLine(sx0, sy0,
                        camera.toScreenX(layout.xs[nid], viewW),
                        camera.toScreenY(layout.ys[nid], viewH),
                        lineStrokePaint,
                    )
                }
                // Neighbour rings use the hover stroke width together with the selected colour at
                // 0.9 alpha.
                drawRing(canvas, layout, camera, viewW, viewH, nid, radius, neighborColor, render.ringHoverWidthPx.toFloat(), render)
            }
        }
        // Selected ring, then hovered ring (on top).
        if (selectedIndex in 0 until layout.nodeCount) {
            // Drawn after the neighbour rings and lines, so it sits on top of them.
            drawRing(canvas, layout, camera, viewW, viewH, selectedIndex,
                ringRadius(),
                selectedOpaque, render.ringSelectedWidthPx.toFloat(), render,
            )
        }
        if (hoverIndex in 0 until layout.nodeCount) {
            drawRing(canvas, layout, camera, viewW, viewH, hoverIndex,
                ringRadius(),
                hoverOpaque, render.ringHoverWidthPx.toFloat(), render,
            )
        }
        // The disc is drawn only for a mode other than None and an in-range hover index; the
        // selected index never gets a disc.
        if (overlayMode == FlowFieldInteractionResolver.OverlayMode.None) return
        if (hoverIndex !in 0 until layout.nodeCount) return
        // Centered play/pause disc sized to the shown artwork.
        val cx = camera.toScreenX(layout.xs[hoverIndex], viewW)
        val cy = camera.toScreenY(layout.ys[hoverIndex], viewH)
        // While artwork is visible the disc matches the thumbnail half-size and covers the card;
        // otherwise it uses a configured flat radius.
        val discRadius = if (showArtwork) artworkHalf
        else render.overlayFlatRadiusPx.toFloat()
        overlayDiscPaint.color = withAlphaOf(render.overlayDiscColorRgb, render.overlayDiscAlpha.toFloat())
        canvas.drawCircle(cx, cy, discRadius, overlayDiscPaint)
        overlayIconPaint.color = opaqueOf(render.overlayIconColorRgb)
        // The icon size follows the disc: an icon scale of 0.5 and a 40 px radius give 20 px,
        // which is then clamped to the configured min and max.
        val iconPx = (discRadius * render.overlayIconScale.toFloat())
            .coerceIn(render.overlayIconMinPx.toFloat(), render.overlayIconMaxPx.toFloat())
        // Any mode other than None or Pause shows the play glyph.
        val glyph = if (overlayMode == FlowFieldInteractionResolver.OverlayMode.Pause)
            pausePath else playPath
        // For example, iconPx 24 gives k = 0.09375. Translating by half the icon size before
        // scaling centres the glyph box on (cx, cy).
        val k = iconPx / 256f
        // Map the 256-unit glyph space into an icon-sized box at the disc center.
        canvas.save()
        canvas.translate(cx - iconPx / 2f, cy - iconPx / 2f)
        canvas.scale(k, k)
        canvas.drawPath(glyph, overlayIconPaint)
        // restore undoes the translate and scale, so later drawing is unaffected.
        canvas.restore()
    }

    // Alpha forced to opaque.
    private fun opaqueOf(rgb: Int): Int = rgb or 0xFF000000.toInt()

    // Alpha in [0, 1] packed into the top byte.
    private fun withAlphaOf(rgb: Int, alpha: Float): Int =
        rgb or ((alpha * 255f).toInt().coerceIn(0, 255) shl 24)

    private fun drawRing(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        viewW: Float,
        viewH: Float,
        index: Int,
        radiusPx: Float,
        argb: Int,
        strokePx: Float,
        render: FlowFieldRenderParams,
    ) {
        val sx = camera.toScreenX(layout.xs[index], viewW)
        val sy = camera.toScreenY(layout.ys[index], viewH)
        // Culling allows for the full ring radius plus padding, so a ring is still drawn when its
        // centre is just off screen but its outline reaches into the view.
        val pad = radiusPx + render.ringCullPadPx.toFloat()
        if (sx < -pad || sx > viewW + pad || sy < -pad || sy > viewH + pad) return
        lineStrokePaint.color = argb
        lineStrokePaint.strokeWidth = strokePx
        canvas.drawCircle(sx, sy, radiusPx, lineStrokePaint)
    }

    private fun drawArtwork(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        selection: FlowFieldSelection,
        params: FlowFieldVisualParams,
        artwork: ImageSource?,
        viewW: Float,
        viewH: Float,
        buffers: FlowFieldBuffers,
        selectedIndex: Int,
        hoverIndex: Int,
    ) {
        // Without an image source, no thumbnails are drawn at all.
        if (artwork == null) return
        val scale = camera.scale
        val scaleThresh = params.artworkZoom.toFloat()
        val fadeAlpha = ZoomFade.fadeAlpha(scale, scaleThresh)
        // Below the artwork zoom threshold the fade is zero, and the pass ends before any sorting.
        if (fadeAlpha <= 0f) return

        val scalePx = ZoomFade.labelScale(scale, scaleThresh)
        val half = scalePx / 2f
        // The cull margin is the card half-size plus padding, so cards that are only partly
        // visible are kept.
        val cull = half + params.render.artworkCullPadPx.toFloat()
        val viewMidX = viewW / 2f
        val viewMidY = viewH / 2f
        // While a selection is active, only selected points plus the selected and
        // hovered ones show artwork.
        val selectOnly = selection.isActive
        // layout.artworks is indexed by node index and may hold null ids.
        val listIds = layout.artworks
        // Collect visible artwork ids and sort far -> near from the viewport centre so
        // near cards paint last and sit on top in overlap clusters.
        buffers.ensureArtworkCapacity(layout.nodeCount)
        // keys is a reused LongArray for the packed sort keys; ensureArtworkCapacity guarantees
        // one slot per node.
        val ids = buffers.keys
        var n = 0
        for (index in 0 until layout.nodeCount) {
            // With an active selection, a node is kept only if it is masked, selected or hovered;
            // every other node is skipped.
            if (selectOnly && !selection.isMasked(index) && index != selectedIndex && index != hoverIndex) continue
            val sx = camera.toScreenX(layout.xs[index], viewW)
            if (sx < -cull || sx > viewW + cull) continue
            val sy = camera.toScreenY(layout.ys[index], viewH)
            if (sy < -cull || sy > viewH + cull) continue
            val dx = sx - viewMidX
            val dy = sy - viewMidY
            // Packed sort key: inverted squared distance in the high bits, node index in the low bits.
            ids[n++] = ((Int.MAX_VALUE - java.lang.Float.floatToRawIntBits(dx * dx + dy * dy)).toLong() shl 32) or
                (index.toLong() and 0xFFFF_FFFFL)
        }
        if (n == 0) return
        // Raw bits of non-negative floats rise with the value, so subtracting them from
        // Int.MAX_VALUE reverses the order. A node 20 px from the centre (squared distance 400)
        // gets a smaller key than one at 10 px (100) and sorts earlier, so far cards paint first.
        // Equal distances fall back to ascending node index in the low 32 bits.
        java.util.Arrays.sort(ids, 0, n)
        // For example, fadeAlpha 0.5 gives (0.5 * 255).toInt() = 127 as the paint alpha.
        val fade = (fadeAlpha * 255f).toInt().coerceIn(0, 255)
        // Shared white paint; only alpha changes with the fade.
        artworkPaint.color = (fade shl 24) or 0xFFFFFF
        var imagesLoaded = 0
        for (k in 0 until n) {
            // The low 32 bits give back the node index packed into the key above.
            val index = (ids[k] and 0xFFFF_FFFFL).toInt()
            val id = listIds[index]
            var image = if (id != null) artwork.loadImage(id) else null
            if (image == null) {
                // Only the first artworkMaxRequestsPerFrame misses, in this far-to-near order,
                // call removeImage; later misses go straight to the fallback image.
                if (id != null && imagesLoaded < params.render.artworkMaxRequestsPerFrame) {
                    // Miss: request the image (capped per frame) and paint the cover meanwhile.
                    artwork.removeImage(id)
                    imagesLoaded++
                }
                // If getImage also returns null, the node is skipped and nothing is drawn for it.
                image = artwork.getImage() ?: continue
            }
            // The screen position is computed again here because the sort keys keep only the
            // index, not the projected coordinates.
            val cx = camera.toScreenX(layout.xs[index], viewW)
            val cy = camera.toScreenY(layout.ys[index], viewH)
            canvas.drawImageRect(
                image, artworkSourceRect,
                Rect.makeLTRB(cx - half, cy - half, cx + half, cy + half),
                artworkPaint,
            )
        }
    }

    // Node index to pin to the glow, or -1: only while a selection is active and the
    // index is in range and not masked.
    private fun hoverIndexOrNone(layout: FlowFieldLayout, selection: FlowFieldSelection, index: Int): Int =
        if (selection.isActive && index in 0 until layout.nodeCount && !selection.isMasked(index)) index else -1

    private fun drawGlow(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        selection: FlowFieldSelection,
        params: FlowFieldVisualParams,
        viewW: Float,
        viewH: Float,
        buffers: FlowFieldBuffers,
        selectedIndex: Int,
        hoverIndex: Int,
    ) {
        // The selection's glow set, plus the pinned selected and hovered points.
        val searchIds = selection.glowNodes
        // Despite the helper's name, it is applied to both indices: each one is kept only while
        // the selection is active, the index is in range and the node is not masked.
        val selectedIdx = hoverIndexOrNone(layout, selection, selectedIndex)
        val hoverIdx = hoverIndexOrNone(layout, selection, hoverIndex)
        // The hover node is added only when it differs from the selected one, so no node gets two
        // glows. For example, with three glow nodes, selected 7 and hover 9, total is 5, and the
        // loop yields 7 at i = 3 and 9 at i = 4.
        val cap = if (hoverIdx != selectedIdx) hoverIdx else -1
        val total = searchIds.size + (if (selectedIdx >= 0) 1 else 0) + (if (cap >= 0) 1 else 0)
        // When total is zero there is nothing to glow, and the glow tuning is not refreshed
        // either.
        if (total == 0) return
        updateGlowPasses(params.render)

        val glowColorRgb = params.render.glowColorRgb
        // For example, scale 2 and starSize 3 give 6 px before clamping to starMin..starMax; the
        // result is never below 1.3 px.
        val screenR = max(
            1.3f,
            (camera.scale * params.starSize.toFloat())
                .coerceIn(params.starMin.toFloat(), params.starMax.toFloat()),
        )
        // The culling margin uses only the first preset radius plus 8 px, while the bounding box
        // computed later uses the largest scaled radius.
        val maxRadius = 8f + screenR * glowRadii[0]

        // One packed flat [x0, y0, x1, y1, ...] buffer: glow set first, then the
        // selected point, then the hovered one; culled to the view plus padding.
        buffers.ensureGlowCapacity(total)
        val positions = buffers.glowPositions
        var count = 0
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        // The when picks from three sources by position: an i below the glow-set size reads the
        // set, the next slot is the selected node if there is one, and any remaining slot is the
        // hover node.
        for (i in 0 until total) {
            val index = when {
                i < searchIds.size -> searchIds[i]
                i == searchIds.size && selectedIdx >= 0 -> selectedIdx
                else -> cap
            }
            val sx = camera.toScreenX(layout.xs[index], viewW)
            val sy = camera.toScreenY(layout.ys[index], viewH)
            if (sx < -maxRadius || sx > viewW + maxRadius ||
                sy < -maxRadius || sy > viewH + maxRadius
            ) continue
            positions[count * 2] = sx
            positions[count * 2 + 1] = sy
            count++
            if (sx < minX) minX = sx
            // The bounding box covers only the points kept after culling; it is later widened by
            // the largest glow radius.
            if (sx > maxX) maxX = sx
            if (sy < minY) minY = sy
            if (sy > maxY) maxY = sy
        }
        // Every glow point was off screen, so no layer is drawn.
        if (count == 0) return

        // Scale the preset ring radii by the live point size; each layer is bounded
        // to the glow extent plus the largest radius.
        var radiusMax = 0f
        // glowScratch is rewritten every frame because screenR follows the camera scale.
        for (i in glowRadii.indices) {
            glowScratch[i] = screenR * glowRadii[i]
            radiusMax = max(radiusMax, glowScratch[i])
        }
        val pad = radiusMax + 1f
        // Passes are drawn in groups of three per layer.
        var layer = 0
        // layer advances 0, 3, 6 and so on; glowRenderer.drawGlow receives that starting index
        // along with the full radius and alpha arrays.
        while (layer < glowRadii.size) {
            glowRenderer.drawGlow(
                canvas, positions, count,
                glowScratch, glowAlphas, layer, glowColorRgb,
                minX - pad, minY - pad, maxX + pad, maxY + pad,
            )
            layer += 3
        }
    }

    private fun drawLabels(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        selection: FlowFieldSelection,
        flowField: FlowField,
        params: FlowFieldVisualParams,
        baseZoom: Float,
        selectedIndex: Int,
        regionEmphasis: Boolean,
        viewW: Float,
        viewH: Float,
        buffers: FlowFieldBuffers,
    ) {
        // Labels are skipped when params turn them off or labelsSupported is false, before any
        // cache or log state is touched.
        if (!params.showLabels || !labelsSupported) return

        // Mirrored before any gate so drawLabel knows whether region emphasis is on.
        this.emphasisActive = regionEmphasis

        // beginFrame and ensureCaches both key on the layout timestamp, so a new layout resets
        // text state and placement state together.
        labelText.beginFrame(layout.timestamp)
        ensureCaches(layout.timestamp, layout.listIds.size)
        // A change in the region count re-arms all three log caps, so the following frames log
        // again.
        if (flowField.leafCount != lastModelCount) {
            lastModelCount = flowField.leafCount
            gateLogCount = 0; regionLogCount = 0; inkLogCount = 0
        }
        // The selected node's listSize decides whether its models get labels of their own.
        val hasLabelHoverList = selectedIndex in 0 until layout.nodeCount && layout.listSize(selectedIndex) > 0
        // effectiveArea is true when the selected node has models or an active selection lists
        // ids; drawLabel uses it to dim labels that are neither highlighted nor greyed.
        val effectiveArea = hasLabelHoverList || (selection.isActive && selection.listIds.isNotEmpty())

        // baseZoom is the label gate: below it, no labels are drawn this frame.
        if (camera.scale < baseZoom) {
            // Below the label zoom: forget which labels were placed.
            if (labelsDrawn) {
                // Clearing only when labelsDrawn is set avoids refilling the array on every
                // zoomed-out frame.
                java.util.Arrays.fill(labelPlaced, false)
                labelsDrawn = false
            }
            if (gateLogCount < 5) {
                gateLogCount++
                AppLogger.instance().debug("NativeFlowField") {
                    describeGateClosed(camera.scale, baseZoom, effectiveArea, flowField)
                }
            }
            return
        }
        if (gateLogCount < 5) {
            gateLogCount++
            AppLogger.instance().debug("NativeFlowField") {
                describeGatePassed(camera.scale, baseZoom, effectiveArea, flowField)
            }
        }

        // Models of the selected point that get their own label, without duplicates.
        val hitCount = if (hasLabelHoverList) layout.listSize(selectedIndex) else 0
        // The capacity covers every region plus every model of the selected node, which is the
        // most candidates the two record loops can write.
        buffers.ensureLabelCapacity(flowField.leafCount + hitCount)
        val cellIndex = buffers.cellIndex
        var modelHitCount = 0
        if (hasLabelHoverList) {
            // modelStarts is a prefix-offset table: the models of node i are
            // modelIds[modelStarts[i] until modelStarts[i + 1]].
            val cs = layout.modelStarts[selectedIndex]; val ce = layout.modelStarts[selectedIndex + 1]
            for (k in cs until ce) {
                val ci = layout.modelIds[k]
                if (!flowField.hasLabel(ci)) continue
                var seen = false
                // A linear scan over the entries kept so far drops duplicate model ids.
                for (t in 0 until modelHitCount) if (cellIndex[t] == ci) { seen = true; break }
                if (seen) continue
                // A model is kept when no region of the flow field belongs to it, or when emphasis
                // is off and the selection does not mark it list-eligible.
                if ((!regionEmphasis && !selection.isListEligible(ci)) || !isRegionModel(flowField, ci)) {
                    cellIndex[modelHitCount++] = ci
                }
            }
        }
        var candidateCount = 0
        // With no model labels to add, the insertion step counts as already done.
        var modelsRecorded = modelHitCount == 0
        // Highlighted regions first, in rank order; the selected point's models go in
        // before the first highlighted region with a positive rank score.
        var k = 0
        // rankOrder lists region slots in rank order. The slot indexes the per-region arrays, and
        // regionModels maps it to its model id ci.
        while (k < flowField.leafCount) {
            val slot = flowField.rankOrder[k]; k++
            val ci = flowField.regionModels[slot]
            if (labelToneFor(layout, selection, selectedIndex, hasLabelHoverList, ci, regionEmphasis) != RegionLabelTone.Highlighted) continue
            // For example, highlighted regions with rank scores 0, 0 and 0.4 put the selected
            // node's models after the two zero-score regions and before the 0.4 one.
            if (!modelsRecorded && flowField.rankScores[slot] > 0f) {
                candidateCount = recordModelLabels(buffers, candidateCount, flowField, modelHitCount)
                modelsRecorded = true
            }
            candidateCount = recordLabel(buffers, candidateCount, ci,
                flowField.anchorX[slot], flowField.anchorY[slot], flowField.rankScores[slot],
                RegionLabelTone.Highlighted)
        }
        // If no highlighted region has a positive score, the model labels go after all highlighted
        // regions.
        if (!modelsRecorded) {
            candidateCount = recordModelLabels(buffers, candidateCount, flowField, modelHitCount)
        }
        k = 0
        // The second pass adds Greyed and every other non-hidden tone, still in rank order, after
        // all highlighted candidates.
        while (k < flowField.leafCount) {
            val slot = flowField.rankOrder[k]; k++
            val ci = flowField.regionModels[slot]
            val tone = labelToneFor(layout, selection, selectedIndex, hasLabelHoverList, ci, regionEmphasis)
            // Highlighted ones were recorded above; hidden ones are skipped.
            if (tone == RegionLabelTone.Hidden || tone == RegionLabelTone.Highlighted) continue
            candidateCount = recordLabel(buffers, candidateCount, ci,
                flowField.anchorX[slot], flowField.anchorY[slot], flowField.rankScores[slot], tone)
        }

        // Greedy ink placement with collision rejection. Under region emphasis the
        // highlighted labels ink first, then the rest.
        var placed = 0
        // Under emphasis, pass 1 inks the highlighted candidates and pass 2 the rest, so
        // highlighted labels claim space first. Otherwise a single pass takes the candidates in
        // recorded order.
        if (regionEmphasis) {
            placed = drawLabelPass(canvas, layout, camera, params, baseZoom, effectiveArea, buffers, candidateCount, 1, placed, viewW, viewH)
            placed = drawLabelPass(canvas, layout, camera, params, baseZoom, effectiveArea, buffers, candidateCount, 2, placed, viewW, viewH)
        } else {
            placed = drawLabelPass(canvas, layout, camera, params, baseZoom, effectiveArea, buffers, candidateCount, 0, placed, viewW, viewH)
        }
        if (regionLogCount < 5) {
            regionLogCount++
            AppLogger.instance().debug("NativeFlowField") { describeLabelCount(placed, flowField, effectiveArea) }
        }
    }

    // Records one label candidate. flagC keeps whether the label was placed last
    // frame, so previously placed labels ink before new ones.
    private fun recordLabel(
        buffers: FlowFieldBuffers,
        count: Int,
        ci: Int,
        x: Float,
        y: Float,
        rank: Float,
        tone: RegionLabelTone,
    ): Int {
        // Candidate fields go into shared buffer arrays by role: nodeIndex holds ci, velX and velY
        // the anchor, accY the rank score, flagA highlighted, flagB greyed, and flagC placed last
        // frame.
        buffers.nodeIndex[count] = ci
        buffers.velX[count] = x
        buffers.velY[count] = y
        buffers.accY[count] = rank
        buffers.flagA[count] = tone == RegionLabelTone.Highlighted
        buffers.flagB[count] = tone == RegionLabelTone.Greyed
        // This reads the placement flag for the same model id that drawLabel later writes, so it
        // carries across frames while the timestamp stays the same and the list does not grow.
        buffers.flagC[count] = labelPlaced[ci]
        return count + 1
    }

    private fun recordModelLabels(
        buffers: FlowFieldBuffers,
        start: Int,
        flowField: FlowField,
        hitCount: Int,
    ): Int {
        // Model labels use the model's own anchor, a rank of 0 and the Highlighted tone.
        var count = start
        var t = 0
        while (t < hitCount) {
            val ci = buffers.cellIndex[t]; t++
            count = recordLabel(buffers, count, ci,
                flowField.modelAnchorX[ci], flowField.modelAnchorY[ci], 0f, RegionLabelTone.Highlighted)
        }
        return count
    }

    // Runs one pass over the candidates: kind 1 takes the highlighted ones, kind 2
    // the rest, kind 0 all. Within a pass, previously placed labels ink first.
    private fun drawLabelPass(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        params: FlowFieldVisualParams,
        baseZoom: Float,
        effectiveArea: Boolean,
        buffers: FlowFieldBuffers,
        count: Int,
        kind: Int,
        placedIn: Int,
        viewW: Float,
        viewH: Float,
    ): Int {
        // Tier 0 takes candidates with flagC set and tier 1 the rest, so each candidate is tried
        // exactly once per pass. placedIn carries the box count from one pass to the next.
        var p = placedIn
        for (tier in 0 until 2) {
            for (t in 0 until count) {
                val include = when (kind) {
                    1 -> buffers.flagA[t]
                    2 -> !buffers.flagA[t]
                    else -> true
                }
                if (!include) continue
                if (buffers.flagC[t] != (tier == 0)) continue
                val ci = buffers.nodeIndex[t]
                p = drawLabel(canvas, layout, camera, params, baseZoom,
                    ci, buffers.velX[t], buffers.velY[t], buffers.accY[t],
                    buffers.flagA[t], buffers.flagB[t], effectiveArea, buffers, p,
                    viewW, viewH)
            }
        }
        return p
    }

    // Draws one region label if it is on screen and does not collide with a placed
    // one; returns the new placed count.
    private fun drawLabel(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        params: FlowFieldVisualParams,
        baseZoom: Float,
        index: Int,
        xs: Float,
        ys: Float,
        rankQ: Float,
        highlighted: Boolean,
        greyed: Boolean,
        effectiveArea: Boolean,
        buffers: FlowFieldBuffers,
        placedIn: Int,
        viewW: Float,
        viewH: Float,
    ): Int {
        val render = params.render
        val scale = camera.scale
        val sizeMin = params.labelSize.toFloat()
        val opacity = params.labelOpacity.toFloat()
        val cullPx = render.labelCullPx.toFloat()
        // The ceiling never drops below baseZoom, so labelZoom stays between baseZoom and ceil for
        // rankQ in 0..1.
        val ceil = max(baseZoom, render.labelZoomCeil.toFloat())

        // For example, rankQ 0.1 is band 1, 0.3 is band 2 and 0.7 is band 3. The band picks the
        // font size, the detail fade and the alpha tier below.
        val band = if (rankQ < 0.15f) 1 else if (rankQ < 0.5f) 2 else 3
        // Higher rank scores need more zoom: baseZoom 1, ceil 3 and rankQ 0.5 give labelZoom 2,
        // and labelA then fades in between scale 2 and 2.5.
        val labelZoom = baseZoom + (ceil - baseZoom) * rankQ

        val labelA = smoothstep(labelZoom, labelZoom * 1.25f, scale)
        // Below its zoom a label is marked not placed. Highlighted labels still continue and may
        // be inked while labelA is 0.
        if (labelA <= 0f) { labelPlaced[index] = false; if (!highlighted) return placedIn }

        val sx = camera.toScreenX(xs, viewW)
        val sy = camera.toScreenY(ys, viewH)
        val offLeft = sx < -cullPx
        // Under emphasis, labels to the left of the view are kept for now and checked against an
        // estimated width just below.
        if ((offLeft && !emphasisActive) || sx > viewW + cullPx) return placedIn
        if (sy < -cullPx || sy > viewH + cullPx) return placedIn

        // detailFadeMul sets how early full detail kicks in.
        val detailA = if (band == 1) 1f else smoothstep(labelZoom, labelZoom * render.detailFadeMul.toFloat(), scale)
        // Band 1 is always at full detail. The text switches to its detail form at detailA 0.5.
        val detail = detailA >= 0.5f
        val raw = layout.listNames[index]
        // A blank name falls back to the list id string.
        val name = raw.ifBlank { layout.listIds[index] }
        val text = labelText.textFor(index, detail, name)
        // Empty text takes no box and leaves the placement state unchanged.
        if (text.isEmpty()) return placedIn

        val bandAdd = if (band == 1) 2f else if (band == 2) 1f else 0f
        val baseSize = sizeMin + bandAdd
        // All bands converge on sizeMin + 2 at full detail. With sizeMin 10, band 3 grows from 10
        // to 12, band 2 from 11 to 12, and band 1 stays at 12.
        val fontSize = baseSize + ((sizeMin + 2f) - baseSize) * detailA
        // The weight rises from 400 to 600 with detail: detailA 0.3 gives 460, which selects the
        // medium font below.
        val weightBand = (400f + 200f * detailA).roundToInt()
        val spacing = render.letterSpacingFactor.toFloat() * fontSize * detailA

        val label = text
        val margin = 6f
        // This estimate counts one font size plus spacing per char; a label is dropped if it still
        // ends before x = 0 at that width.
        if (offLeft && sx + margin + label.length * (fontSize + spacing) < 0f) return placedIn

        // Skia fonts when available; otherwise the label goes through the platform text path.
        val font: Font? = if (fontsSupported()) {
            // The shared Font's size is changed for each label, so the measured and drawn sizes
            // match only because both happen inside this call.
            val picked = if (weightBand < 450) regularFont else if (weightBand < 550) mediumFont else boldFont
            picked.size = fontSize
            picked
        } else {
            null
        }
        val totalArr = FloatArray(1)
        var glyphCount = 0
        // Surrogate pairs are measured as one glyph and lone surrogates are skipped. The drawing
        // loop below walks the text the same way, so glyphWidths[g] lines up with each drawn
        // glyph.
        if (font != null) {
            buffers.ensureGlyphCapacity(label.length)
            val buffer = buffers.glyphWidths
            var i = 0
            while (i < label.length) {
                val ch = label[i]
                if (ch.isHighSurrogate() && i + 1 < label.length && label[i + 1].isLowSurrogate()) {
                    val gly = label.substring(i, i + 2)
                    val w = font.measureTextWidth(gly)
                    buffer[glyphCount] = w
                    totalArr[0] += w
                    glyphCount++
                    i += 2
                } else if (ch.isSurrogate()) {
                    i++
                } else {
                    val w = font.measureTextWidth(ch.toString())
                    buffer[glyphCount] = w
                    totalArr[0] += w
                    glyphCount++
                    i++
                }
            }
        } else if (cachedLabelScale[index] == fontSize && cachedDetail[index] == detail) {
            // A cache hit needs the same font size and detail flag for this label index; the NaN
            // fill from ensureCaches forces a first measurement.
            totalArr[0] = cachedWidth[index]; glyphCount = cachedGlyphCount[index]
        } else {
            var i = 0
            while (i < label.length) {
                val ch = label[i]
                if (ch.isHighSurrogate() && i + 1 < label.length && label[i + 1].isLowSurrogate()) {
                    totalArr[0] += textWidth(label.substring(i, i + 2), fontSize)
                    glyphCount++
                    i += 2
                } else if (ch.isSurrogate()) {
                    i++
                } else {
                    totalArr[0] += textWidth(ch.toString(), fontSize)
                    glyphCount++
                    i++
                }
            }
            cachedLabelScale[index] = fontSize
            cachedDetail[index] = detail
            cachedWidth[index] = totalArr[0]
            cachedGlyphCount[index] = glyphCount
        }

        // Letter spacing between glyphs.
        totalArr[0] += (glyphCount - 1) * spacing
        // For example, 5 glyphs with spacing 0.6 add 4 * 0.6 = 2.4 px to the measured width.
        val total = totalArr[0]

        val clipPadY = 4f
        val baselineX = sx + margin

        // Padding grows from 6 to 8 px with detail and applies on all four sides; the box is
        // centred vertically on the anchor.
        val padX = margin + 2f * detailA
        val padY = padX
        val x0 = baselineX - padX
        val y0 = sy - fontSize / 2f - padY
        val sw = total + padX * 2f
        val sh = fontSize + padY * 2f

        // Under emphasis, only a box lying fully left of the view is rejected. Otherwise, any
        // label that runs past the right edge minus 4 px is rejected.
        if (emphasisActive) {
            if (x0 + sw < 0f) return placedIn
        } else {
            if (baselineX + total > viewW - clipPadY) return placedIn
        }

        // Axis-aligned overlap test against every box placed so far this frame, across all passes.
        // The strict comparisons let boxes that only touch at an edge coexist.
        for (u in 0 until placedIn) {
            if (x0 < buffers.boxX[u] + buffers.boxW[u] && x0 + sw > buffers.boxX[u] &&
                y0 < buffers.boxY[u] + buffers.boxH[u] && y0 + sh > buffers.boxY[u]) return placedIn
        }

        // Alpha and color by tone: highlighted, greyed, emphasis-dimmed, or by detail.
        val tier = when(band){1->1.0f;2->0.78f;else->0.58f}
        // The band tiers 1.0, 0.78 and 0.58 rise to 1 at full detail; for example, band 3 at
        // detailA 0.5 gives 0.79.
        val bandA = tier + (1.0f - tier) * detailA
        val a: Float; val color: Int
        // Highlighted labels ignore labelA and use an alpha of at least 0.9. For a plain label,
        // labelA 1, opacity 0.8 and band 3 at detailA 0 give a = 0.464 and fillA 118. Greyed
        // labels scale that by 0.55, and effective-area labels by emphasisDimMul.
        if (highlighted) { a = max(0.9f, opacity); color = render.labelColorHighlight }
        else if (greyed) { a = labelA * opacity * bandA * 0.55f; color = render.labelColorDim }
        else if(effectiveArea){a=labelA*opacity*bandA*render.emphasisDimMul.toFloat();color=render.labelColorDim}
        else { a = labelA * opacity * bandA; color = if (detail) render.labelColorFull else render.labelColorDim }
        val fillA = (a * 255f).toInt().coerceIn(0, 255)
        val strokeA = (a * render.labelStrokeAlpha.toFloat() * 255f).toInt().coerceIn(0, 255)
        labelFillPaint.color = color or (fillA shl 24)
        // The stroke colour has zero RGB, so the outline is black at strokeA. Its width is 2 px or
        // 18% of the font size, whichever is larger.
        labelStrokePaint.color = strokeA shl 24
        labelStrokePaint.strokeWidth = max(2f, fontSize * 0.18f)

        // Backdrop box behind the label while artwork is visible, fading with the artwork.
        val artFade = ZoomFade.fadeAlpha(scale, params.artworkZoom.toFloat())
        if (artFade > 0f) {
            // For example, artFade 1 and a 0.5 give 0.45, so boxA is 114.
            val boxA = (backdropAlpha(artFade, a) * 255f).toInt().coerceIn(0, 255)
            labelBackdropPaint.color = (inkRgb) or (boxA shl 24)
            canvas.drawRect(x0, y0, x0 + sw, y0 + sh, labelBackdropPaint)
        }

        val baselineY = if (font != null) {
            val metrics = font.metrics
            // In Skia the ascent is negative and the descent positive, so subtracting their mean
            // centres the glyphs vertically on sy.
            sy - (metrics.ascent + metrics.descent) / 2f
        } else {
            sy + lineHeight(fontSize)
        }

        // Ink logging covers only the first five placements of a frame, and at most five messages
        // until the counter is reset.
        if (placedIn < 5 && inkLogCount < 5) {
            inkLogCount++
            AppLogger.instance().debug("NativeFlowField") {
                describeLabelInk(
                    placedIn, scale, rankQ, band, detailA, fontSize, weightBand, font,
                    a, fillA, strokeA, total, label,
                )
            }
        }
        if (font != null) {
            var ix = sx + margin
            val iy = baselineY
            var i = 0
            var g = 0
            while (i < label.length) {
                val ch = label[i]
                if (ch.isHighSurrogate() && i + 1 < label.length && label[i + 1].isLowSurrogate()) {
                    val gly = label.substring(i, i + 2)
                    // For each glyph the stroke is drawn before the fill, so the fill sits on top
                    // of its outline.
                    canvas.drawString(gly, ix, iy, font, labelStrokePaint)
                    canvas.drawString(gly, ix, iy, font, labelFillPaint)
                    // The advance uses the width measured above plus letter spacing, so the drawn
                    // glyphs follow the same layout as the collision box.
                    ix += buffers.glyphWidths[g] + spacing
                    g++
                    i += 2
                } else if (ch.isSurrogate()) {
                    i++
                } else {
                    val gly = ch.toString()
                    canvas.drawString(gly, ix, iy, font, labelStrokePaint)
                    canvas.drawString(gly, ix, iy, font, labelFillPaint)
                    ix += buffers.glyphWidths[g] + spacing
                    g++
                    i++
                }
            }
        } else {
            // No Skia fonts here: the label is queued for the platform text path.
            PendingLabels.add(label, sx + margin, baselineY, fontSize,
                labelFillPaint.color, labelStrokePaint.color, labelStrokePaint.strokeWidth)
        }
        // The box is stored at slot placedIn before the count grows, and later drawLabel calls
        // test against it.
        buffers.boxX[placedIn] = x0
        buffers.boxY[placedIn] = y0
        buffers.boxW[placedIn] = sw
        buffers.boxH[placedIn] = sh
        // Only a label with positive zoom alpha is remembered as placed; a highlighted label inked
        // at labelA 0 stays unmarked for the next frame.
        if (labelA > 0f) { labelPlaced[index] = true; labelsDrawn = true }
        return placedIn + 1
    }

    /**
     * Whether the model is in the selected node's model list is checked only when a hover list
     * exists; RegionLabelResolver makes the tone decision from the five flags.
     */
    private fun labelToneFor(
        layout: FlowFieldLayout,
        selection: FlowFieldSelection,
        selectedIndex: Int,
        hasHoverList: Boolean,
        modelIndex: Int,
        regionEmphasis: Boolean,
    ): RegionLabelTone = RegionLabelResolver.resolveTone(
        selection.isListEligible(modelIndex),
        selection.isActive,
        hasHoverList,
        hasHoverList && hasLabelSegment(layout, selectedIndex, modelIndex),
        regionEmphasis,
    )

    // Whether some region of the flow field belongs to the given model.
    private fun isRegionModel(flowField: FlowField, modelIndex: Int): Boolean {
        // A linear scan over all regions on each call; drawLabels calls it once for each candidate
        // model of the selected node.
        for (i in 0 until flowField.leafCount) {
            if (flowField.regionModels[i] == modelIndex) return true
        }
        return false
    }

    // Whether the node's model list contains the given model.
    private fun hasLabelSegment(layout: FlowFieldLayout, breadcrumbSlot: Int, modelIndex: Int): Boolean {
        // breadcrumbSlot is a node index into the modelStarts prefix table, read the same way as
        // in drawLabels.
        val start = layout.modelStarts[breadcrumbSlot]
        val end = layout.modelStarts[breadcrumbSlot + 1]
        for (i in start until end) {
            if (layout.modelIds[i] == modelIndex) return true
        }
        return false
    }

    // Hermite smoothstep of x between edge0 and edge1.
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // The edge width is floored at 1e-6 to avoid dividing by zero. For example, edges 2 and
        // 2.5 with x 2.25 give t 0.5 and a result of 0.5.
        val t = ((x - edge0) / max(1e-6f, edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private fun drawStars(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        params: FlowFieldVisualParams,
        viewW: Float,
        viewH: Float,
        buffers: FlowFieldBuffers,
        renderMinRadiusPx: Float,
        renderMinAlpha: Float,
    ) {
        val scale = camera.scale
        // listSize and listAlpha serve as the floors passed to speedFactor, for size and for alpha
        // respectively.
        val speedFloor = params.listSize.toFloat()
        val alphaFloor = params.listAlpha.toFloat()
        val starSizePx = (scale * params.starSize.toFloat())
            .coerceIn(params.starMin.toFloat(), params.starMax.toFloat())

        var drawnStars = 0
        // Per speed bucket: one cull pass builds a packed flat [x0, y0, ...] buffer
        // (reused across buckets), then the bucket is drawn in one call.
        val flat = buffers.starPositions
        // bucketStarts holds seven offsets for the six buckets: the nodes of bucket b are
        // bucketNodes[bucketStarts[b] until bucketStarts[b + 1]].
        for (bucket in 0 until 6) {
            val bucketStart = layout.bucketStarts[bucket]
            val bucketEnd = layout.bucketStarts[bucket + 1]
            if (bucketStart == bucketEnd) continue

            // The radius never drops below the caller's minimum or 0.15 px, whichever is larger.
            val radius = max(
                renderMinRadiusPx,
                max(0.15f, starSizePx * FlowFieldSpeed.speedFactor(bucket, speedFloor)),
            )
            // The alpha is clamped to 0.02..1 after the caller's floor is applied.
            val alpha = max(
                renderMinAlpha,
                params.starOpacity.toFloat() * FlowFieldSpeed.speedFactor(bucket, alphaFloor),
            ).coerceIn(0.02f, 1f)

            var count = 0
            // The cull margin is the dot radius plus 8 px.
            val pad = radius + 8f
            for (k in bucketStart until bucketEnd) {
                val index = layout.bucketNodes[k]
                val sx = camera.toScreenX(layout.xs[index], viewW)
                val sy = camera.toScreenY(layout.ys[index], viewH)
                if (sx < -pad || sx > viewW + pad || sy < -pad || sy > viewH + pad) continue
                flat[count * 2] = sx
                flat[count * 2 + 1] = sy
                count++
            }
            if (count == 0) continue
            drawnStars += count

            // For example, alpha 0.4 puts 102 in the top byte over the configured star RGB.
            val argb = (params.render.starColorRgb) or ((alpha * 255f).toInt().coerceIn(0, 255) shl 24)
            // Stars below the split size draw as rects, larger ones as circles.
            val rectCircleSplitPx = params.render.rectCircleSplitPx.toFloat()
            starRenderer.draw(canvas, bucket, flat, count, radius, argb, radius < rectCircleSplitPx)
        }
        // The count includes only dots that survived culling, summed over all buckets.
        listener?.onStarsDrawn(drawnStars)
    }
}
