package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 * All spacing values are in density-independent pixels. spacingNone is exactly zero.
 */
object Dimens {
    /** The scale itself, for callers that read it as TangleDesignSystem.spacing() and the like. */
    operator fun invoke() = this
    val spacingNone = 0.dp
    val spacingXs   = 2.dp
    val spacingSm   = 4.dp
    val spacingMd   = 6.dp
    val spacingLg   = 12.dp
    val spacingMax  = 9999.dp

    // Corner radii, read by CornerShapes and, through TangleDesignSystem.radii, by the components.
    val CornerSmall = spacingSm
    val CornerMedium = spacingMd
    val CornerLarge = SizeTokens.CornerRadii.radius8
    val CornerXLarge = SizeTokens.CornerRadii.size24
    val cornerRadius = CornerLarge

    // Role names that callers read from TangleDesignSystem.radii.
    val small = CornerSmall
    val medium = CornerMedium
    val md = CornerMedium
    val sm = CornerSmall
    val large = CornerLarge
    val card = CornerLarge
    val container = CornerLarge
    val dialog = CornerLarge
    val button = CornerMedium
    val radius3 = 3.dp
    val pill = spacingMax
    val full = spacingMax
    fun medium() = medium
    fun chip() = CornerMedium
    fun control() = CornerMedium
    fun skeleton() = CornerSmall
    fun dividerThickness() = BorderWidths.width1
}
