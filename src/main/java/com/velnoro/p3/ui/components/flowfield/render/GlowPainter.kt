/*
 * Draws soft per-point halos as an additive glow. Each drawGlow call reads one radius triple and
 * one alpha triple at a shared offset and rebuilds its two runtime shaders only when those inputs
 * change. It then opens a layer where TriangleBatcher stamps one quad per point with the halo
 * shader under SCREEN blending. On restore, the glow image filter on plusPaint turns the layer's
 * per-channel coverage into the glow colour and adds it to the canvas.
 */
package com.velnoro.p3.ui.components.flowfield.render

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder
import org.jetbrains.skia.Shader

internal class GlowPainter {

    /**
     * Gives each of the three radii its own colour channel of coverage. uv runs -1..1 across a
     * quad, so d is the pixel distance from the point. Coverage falls from 1 to 0 over one pixel
     * around the radius: for radius 3, d 3 gives 0.5 and d 3.5 gives 0. Alpha is the largest
     * channel.
     */
    private val haloEffect: RuntimeEffect = RuntimeEffect.makeForShader(
        """
            uniform float halfSize;
            uniform float3 radii;
            half4 main(float2 uv) {
                float d = length(uv) * halfSize;
                half3 cov = half3(saturate(radii + 0.5 - d));
                return half4(cov, max(cov.r, max(cov.g, cov.b)));
            }
        """,
    )

    // Tints the layer's per-channel coverage with the glow colour, weighting each channel by its
    // alpha uniform. The colour and strengths are uniforms, so changing them needs no new effect.
    private val glowEffect: RuntimeEffect = RuntimeEffect.makeForShader(
        """
            uniform shader layer;
            uniform half3 glow;
            uniform half3 alphas;
            half4 main(float2 p) {
                half k = dot(layer.eval(p).rgb, alphas);
                return half4(glow * k, k);
            }
        """,
    )

    /**
     * The builders keep uniform values between calls, so an update only sets new values and then
     * makes a fresh shader or filter.
     */
    private val haloShaderBuilder = RuntimeShaderBuilder(haloEffect)
    private val glowShaderBuilder = RuntimeShaderBuilder(glowEffect)
    // Draws the halo coverage into the layer with SCREEN blending.
    private val screenPaint: Paint = Paint().apply { blendMode = BlendMode.SCREEN }
    // Composites the layer back additively through the glow image filter.
    private val plusPaint: Paint = Paint().apply { blendMode = BlendMode.PLUS }
    /**
     * These are the last inputs used to build the shader and filter. NaN never compares equal, so
     * the first call always builds both.
     */
    private var shader: Shader? = null
    private var radiusX = Float.NaN
    private var radiusY = Float.NaN
    private var radiusZ = Float.NaN
    private var filter: ImageFilter? = null
    private var glowColor = 0
    private var glowAlphaR = Float.NaN
    private var glowAlphaG = Float.NaN
    private var glowAlphaB = Float.NaN
    private val batch = TriangleBatcher()

    fun drawGlow(
        canvas: Canvas,
        points: FloatArray,
        count: Int,
        radii: FloatArray,
        glowAlphas: FloatArray,
        offset: Int,
        glowColor: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        // A missing radius falls back to -1, whose coverage is 0 at every distance, so that
        // channel draws nothing.
        val rx = sampleOr(radii, offset, -1f)
        val ry = sampleOr(radii, offset + 1, -1f)
        val rz = sampleOr(radii, offset + 2, -1f)
        // The quad half-size is one pixel past the largest radius, so the edge that ends at radius
        // plus 0.5 stays inside the quad. Radii 2, 4, 3 give 5.
        val halfSize = maxOf(rx, maxOf(ry, rz)) + 1f

        updateHaloShader(rx, ry, rz, halfSize)
        updateGlowShader(
            glowColor,
            sampleOr(glowAlphas, offset, 0f),
            sampleOr(glowAlphas, offset + 1, 0f),
            sampleOr(glowAlphas, offset + 2, 0f),
        )

        // The layer is bounded by the given rectangle. Its paint's image filter and PLUS blend
        // apply on restore, after every batch is drawn.
        canvas.saveLayer(left, top, right, bottom, plusPaint)
        batch.drawBatches(canvas, points, count, halfSize, screenPaint)
        canvas.restore()
    }

    /**
     * Only the upper bound is checked; a negative index still throws.
     */
    private fun sampleOr(values: FloatArray, index: Int, fallback: Float): Float =
        if (index < values.size) values[index] else fallback

    private fun updateHaloShader(r0: Float, r1: Float, r2: Float, halfSize: Float) {
        // halfSize is derived from the radii, so comparing the radii alone shows whether the
        // shader is current.
        if (r0 == radiusX && r1 == radiusY && r2 == radiusZ && shader != null) return
        radiusX = r0
        radiusY = r1
        radiusZ = r2
        haloShaderBuilder.uniform("halfSize", halfSize)
        haloShaderBuilder.uniform("radii", r0, r1, r2)
        // Frees the previous native shader before the builder makes its replacement.
        shader?.close()
        val next = haloShaderBuilder.makeShader(null)
        screenPaint.shader = next
        shader = next
    }

    private fun updateGlowShader(color: Int, alphaR: Float, alphaG: Float, alphaB: Float) {
        if (color == glowColor && alphaR == glowAlphaR && alphaG == glowAlphaG &&
            alphaB == glowAlphaB && filter != null
        ) return
        glowColor = color
        glowAlphaR = alphaR
        glowAlphaG = alphaG
        glowAlphaB = alphaB
        // RGB channels of the glow colour, each as 0..1.
        glowShaderBuilder.uniform("glow", ((color shr 16) and 0xFF) / 255f, ((color shr 8) and 0xFF) / 255f, (color and 0xFF) / 255f)
        // The cache check uses the raw alphas, but the shader receives them quantized: 0.5 becomes
        // 127/255.
        glowShaderBuilder.uniform("alphas", quantize(alphaR), quantize(alphaG), quantize(alphaB))
        filter?.close()
        // The filter feeds the layer's content to the shader through the child named layer.
        val next = ImageFilter.makeRuntimeShader(glowShaderBuilder, "layer", null)
        plusPaint.imageFilter = next
        filter = next
    }

    // Truncates to a byte step (0..255) and maps back to 0..1.
    private fun quantize(value: Float): Float = (value * 255f).toInt().coerceIn(0, 255) / 255f

    companion object
}
