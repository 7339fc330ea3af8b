package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.pow

object FlowFieldSpeed {
    /** 2^(tune * (2t - 1)) for the bucket's center t; tune = 0 gives 1. */
    fun speedFactor(bucket: Int, tune: Float): Float {
        if (tune == 0f) return 1f
        // Bucket centers for 0..5 are 1/12, 3/12, ... 11/12; with tune 1, bucket 0 gives 2^(-5/6),
        // about 0.56.
        val t = (bucket + 0.5f) / 6 // (0,1)
        return 2.0.pow((tune * (2f * t - 1f)).toDouble()).toFloat()
    }
}
