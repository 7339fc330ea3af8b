package com.velnoro.p3.ui.shell.branding.sauceboss

/** Card pose for one frame: rotations in degrees, plus the horizontal shine
 *  position (0..1) and its strength. */
data class SauceBossCardPose(
    val rotationY: Float,
    val rotationX: Float = 0f,
    val rotationZ: Float = 0f,
    val shineCenter: Float = 0.5f,
    val shineStrength: Float = 0.2f,
) {
    /** True while the front art faces the viewer: [rotationY] mod 360 is
     *  ≤ 90° or ≥ 270°. Tilt is ignored. */
    val isFrontFacing: Boolean
        get() {
            // Normalising first lets negative and multi-turn angles test the same, e.g. -45
            // becomes 315, which faces front.
            val y = ((rotationY % 360f) + 360f) % 360f
            return y <= 90f || y >= 270f
        }
}
