package com.velnoro.p3.domain.graph.flowfield

/**
 * How the map is drawn. Zoom thresholds are camera scales (screen pixels per world unit): region
 * labels appear from [labelZoom], cover thumbnails from [artworkZoom]. Stars are [starSize] world
 * units wide, kept between [starMin] and [starMax] pixels; [listSize] and [listAlpha] tune how much
 * a track's list count changes its star's size and opacity (0 = not at all).
 */
data class FlowFieldVisualParams(
    val artworkZoom: Double = 400.0,
    val labelZoom: Double = 60.0,
    val showLabels: Boolean = true,
    /** The grid the label regions are found on, per side. */
    val regionGridN: Int = 8,
    val starSize: Double = 0.04,
    val starMin: Double = 1.5,
    val starMax: Double = 6.0,
    val starOpacity: Double = 0.85,
    val listSize: Double = 0.5,
    val listAlpha: Double = 0.4,
    val labelSize: Double = 12.0,
    val labelOpacity: Double = 0.9,
    val render: FlowFieldRenderParams = FlowFieldRenderParams(),
)

/** The renderer's finer settings: colours are 0xRRGGBB, sizes pixels. */
data class FlowFieldRenderParams(
    val starColorRgb: Int = 0xDCE3F2,
    /** Stars smaller than this draw as squares, larger ones as circles. */
    val rectCircleSplitPx: Double = 2.0,
    val glowColorRgb: Int = 0xFFC857,
    /** The selection glow's passes, three to a layer: radii in star radii, and their alphas. */
    val glowPassRadii: List<Double> = listOf(6.0, 3.5, 2.0),
    val glowPassAlphas: List<Double> = listOf(0.08, 0.16, 0.35),
    val ringSelectedColorRgb: Int = 0xFFFFFF,
    val ringHoverColorRgb: Int = 0x9FB4FF,
    val ringSelectedWidthPx: Double = 2.0,
    val ringHoverWidthPx: Double = 1.5,
    val ringArtworkPadPx: Double = 3.0,
    val ringFlatRadiusPx: Double = 10.0,
    val ringCullPadPx: Double = 4.0,
    val overlayDiscColorRgb: Int = 0x000000,
    val overlayDiscAlpha: Double = 0.55,
    val overlayFlatRadiusPx: Double = 12.0,
    val overlayIconColorRgb: Int = 0xFFFFFF,
    val overlayIconScale: Double = 0.8,
    val overlayIconMinPx: Double = 10.0,
    val overlayIconMaxPx: Double = 32.0,
    val artworkCullPadPx: Double = 8.0,
    val artworkMaxRequestsPerFrame: Int = 12,
    val labelCullPx: Double = 200.0,
    /** The scale by which even the weakest region's label has faded in. */
    val labelZoomCeil: Double = 400.0,
    val detailFadeMul: Double = 1.6,
    val letterSpacingFactor: Double = 0.02,
    val labelColorFull: Int = 0xE8ECF5,
    val labelColorDim: Int = 0x8A93A6,
    val labelColorHighlight: Int = 0xFFFFFF,
    val labelStrokeAlpha: Double = 0.8,
    val emphasisDimMul: Double = 0.45,
)
