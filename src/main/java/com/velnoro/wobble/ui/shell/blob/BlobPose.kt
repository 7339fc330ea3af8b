package com.velnoro.wobble.ui.shell.blob

/**
 * Per-frame draw parameters for the blob: body transform, eye placement,
 * ground contact and surface ripple.
 *
 * Defaults are the neutral pose, so each pose function sets only the fields it uses.
 *
 * @property translateX
 *   Horizontal body offset.
 *
 * @property translateY
 *   Vertical body offset. Negative values lift the blob.
 *
 * @property scaleX
 *   Horizontal body scale multiplier. 1 = neutral.
 *
 * @property scaleY
 *   Vertical body scale multiplier. 1 = neutral. Used alongside [scaleX] for
 *   squash-and-stretch.
 *
 * @property rotationDegrees
 *   Rotation of the whole body around its pivot, in degrees. 0 = upright.
 *
 * @property shearX
 *   Horizontal shear factor. 0 = no shear.
 *
 * @property pivotY
 *   Vertical pivot for the body transform. Defaults to 0.72.
 *
 * @property eyeOffsetX
 *   Horizontal offset of both eyes.
 *
 * @property eyeOffsetY
 *   Vertical offset of both eyes.
 *
 * @property eyeSquint
 *   How far the eyes close, from `0` (fully open) upwards.
 *
 * @property groundedness
 *   Ground contact: 1 = planted, 0 = airborne.
 *
 * @property rippleAmount
 *   Strength of the surface ripple.
 *
 * @property ripplePhase
 *   Phase of the surface ripple, advancing with time.
 */
data class BlobPose(
    val translateX: Float = 0f,
    val translateY: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val rotationDegrees: Float = 0f,
    val shearX: Float = 0f,
    val pivotY: Float = 0.72f,
    val eyeOffsetX: Float = 0f,
    val eyeOffsetY: Float = 0f,
    val eyeSquint: Float = 0f,
    val groundedness: Float = 1f,
    val rippleAmount: Float = 0.5f,
    val ripplePhase: Float = 0f,
)
