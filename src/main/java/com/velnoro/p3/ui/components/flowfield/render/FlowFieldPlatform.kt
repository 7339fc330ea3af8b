package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface

/** The desktop's side of the flow field: Skia draws it and its labels, and input comes from a mouse. */
internal fun isTouchPlatform(): Boolean = false

/** Whether labels can be drawn with Skia fonts: when the machine has any font family. */
internal fun fontsSupported(): Boolean = FontMgr.default.familiesCount > 0

/** The label typeface of [weight] (400, 500 or 600), or null when no font is usable. */
internal fun typefaceOf(weight: Int): Typeface? = FontFallback.findTypeface(weight)

/** The width of [text] at [fontSize], for labels drawn without a chosen Skia font. */
internal fun textWidth(text: String, fontSize: Float): Float = Font(null, fontSize).measureTextWidth(text)

/** How far below a label's anchor its baseline sits, for labels drawn without a chosen Skia font. */
internal fun lineHeight(fontSize: Float): Float = fontSize * 0.35f

/**
 * Runs [block] on the Skia canvas under [scope]. The caller has filled the area with
 * [backgroundArgb] already; on the desktop the scene draws straight onto that canvas.
 */
@Suppress("UNUSED_PARAMETER")
internal inline fun drawIntoSkiaCanvas(scope: DrawScope, backgroundArgb: Int, block: (Canvas) -> Unit) =
    block(scope.drawContext.canvas.nativeCanvas)
