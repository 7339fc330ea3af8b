/*
 * Maps blob points through one fixed shear, scale, rotation and translation. The rotation's sine
 * and cosine are computed once at construction, so each transformPoint call is plain arithmetic.
 * scaleT and shearT weight the scale and shear on each call.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

internal class BlobTransform(
    private val pivot: Offset,
    private val scalePivot: Offset,
    private val translate: Offset,
    private val scaleX: Float,
    private val scaleY: Float,
    rotationDegrees: Float,
    private val shearX: Float,
) {
    private val rotationRad = rotationDegrees * 0.017453292f
    private val cosR = cos(rotationRad)
    private val sinR = sin(rotationRad)

    // Shears around the pivot, scales around scalePivot, rotates around the pivot, then translates.
    fun transformPoint(p: Offset, scaleT: Float = 1f, shearT: Float = 1f): Offset {
        val shearXEffective = shearX * shearT
        val scaleXEffective = lerp(1f, scaleX, scaleT)
        val scaleYEffective = lerp(1f, scaleY, scaleT)

        val px = p.x
        val py = p.y
        val pivotX = pivot.x
        val pivotY = pivot.y
        val scalePivotX = scalePivot.x
        val scalePivotY = scalePivot.y
        val translateX = translate.x
        val translateY = translate.y

        // Shear moves x by the point's height above the pivot, so shearX 0.1, pivotY 100 and py 50
        // shift x by +5.
        val shearedX = px + shearXEffective * (pivotY - py)
        val scaledX = scalePivotX + (shearedX - scalePivotX) * scaleXEffective
        val scaledY = scalePivotY + (py - scalePivotY) * scaleYEffective

        val dx = scaledX - pivotX
        val dy = scaledY - pivotY
        // This is a standard rotation about the pivot, and because y points down, a positive angle
        // turns clockwise on screen.
        val rotatedX = pivotX + dx * cosR - dy * sinR
        val rotatedY = pivotY + dx * sinR + dy * cosR

        return Offset(rotatedX + translateX, rotatedY + translateY)
    }
}
