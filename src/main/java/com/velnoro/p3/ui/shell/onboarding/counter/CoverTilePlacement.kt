package com.velnoro.p3.ui.shell.onboarding.counter

/** One covers tile's scripted placement: where it enters from and its
 *  scatter and stack positions. [poolIndex] selects which pool item the
 *  tile shows. */
internal data class CoverTilePlacement(
    val poolIndex: Int,
    val entryXFraction: Float,
    val entryYDp: Float,
    val entryRotationDegrees: Float,
    val scatterXFraction: Float,
    val scatterYDp: Float,
    val scatterRotationDegrees: Float,
    val stackXDp: Float,
    val stackYDp: Float,
    val stackRotationDegrees: Float,
)
