/*
 * Draws an integer as a row of vertically rolling digits that animate toward each new count, or as
 * static text when plainText is set. RollingCount animates a float toward the target, derives one
 * fractional value per decimal place through rollingValueAt, and gives each value to a DigitStrip
 * that slides two stacked digits by its fractional part. A higher place moves only during the last
 * tenth of a ones rollover, and only while every place between it and the ones reads 9, so carries
 * cascade like an odometer.
 */
package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

@Composable
fun RollingCount(
    count: Int,
    style: androidx.compose.ui.text.TextStyle,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    plainText: Boolean = false,
) {
    // Tabular lining figures give every digit the same width, so the row does not shift sideways
    // while the strips scroll.
    val countStyle = style.copy(fontFeatureSettings = "lnum, tnum")
    if (plainText) {
        TangleText(text = count.toString(), modifier = modifier, textStyle = countStyle, color = color)
        return
    }
    val animatedCount by animateFloatAsState(
        targetValue = count.toFloat(),
        animationSpec = tween(600, easing = MotionTokens.Easings.linearOutSlowInEasing),
        label = "onboarding-track-count"
    )
    val targetDigits = countDigits(count)
    val animatedDigits = countDigits(animatedCount.coerceAtLeast(0f).toInt())
    // Taking the larger count keeps a disappearing leading place on screen while counting down.
    // For example, going from 100 to 99 keeps three strips until the animated value drops below
    // 100.
    val placeCount = max(targetDigits, animatedDigits)
    // One line height is both the clip box of each strip and the distance a digit travels.
    val heightPx = with(LocalDensity.current) { countStyle.lineHeight.toPx() }

    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        for (place in placeCount - 1 downTo 0) {
            val digitValue = rollingValueAt(animatedCount.coerceAtLeast(0f), place)
            DigitStrip(
                animatedDigitValue = digitValue,
                style = countStyle,
                color = color,
                heightPx = heightPx,
            )
        }
    }
}

@Composable
private fun DigitStrip(
    animatedDigitValue: Float,
    style: androidx.compose.ui.text.TextStyle,
    color: androidx.compose.ui.graphics.Color,
    heightPx: Float,
) {
    // For 12.3 the strip shows 2 shifted up 30% of a line and 3 sitting 70% of a line below the
    // top, with both clipped to the box.
    val base = floor(animatedDigitValue).toInt()
    val lowerDigit = base.mod(DIGIT_RADIX)
    val upperDigit = (lowerDigit + 1).mod(DIGIT_RADIX)
    val progress = animatedDigitValue - floor(animatedDigitValue)
    Box(
        modifier = Modifier.height(LocalDensity.current.run { heightPx.toDp() }).clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        TangleText(
            text = lowerDigit.toString(),
            modifier = Modifier.graphicsLayer { translationY = -progress * heightPx },
            textStyle = style,
            color = color
        )
        TangleText(
            text = upperDigit.toString(),
            modifier = Modifier.graphicsLayer { translationY = (1f - progress) * heightPx },
            textStyle = style,
            color = color
        )
    }
}

private fun rollingValueAt(value: Float, place: Int): Float {
    // The ones place rolls continuously with the animated value itself.
    if (place == 0) return value
    // A higher place only starts rolling while every lower place (above the ones) shows 9.
    var carry = carryProgress(value)
    for (lowerPlace in 1 until place) {
        if (digitAt(value, lowerPlace) != DIGIT_RADIX - 1) {
            carry = 0f
            break
        }
    }
    // For 199.95 at place 2, the tens digit is 9, so the carry survives: floor(1.9995) + 0.95 =
    // 1.95, and the hundreds strip is 95% of the way from 1 to 2.
    return floor(value / DIGIT_RADIX.toFloat().pow(place)) + carry
}

private fun carryProgress(value: Float): Float {
    // The fractional part of value/10 is the ones value divided by ten. Subtracting 0.9 and
    // scaling by ten gives a result inside 0..1 only while the ones value lies in [9, 10).
    val raw = ((value / DIGIT_RADIX.toFloat()) - floor(value / DIGIT_RADIX.toFloat()) - 0.9f) * DIGIT_RADIX.toFloat()
    return raw.coerceIn(0f, 1f)
}

/**
 * Finds the whole digit at a place, ignoring in-progress motion. For example, digitAt(199.95, 1)
 * gives 9.
 */
private fun digitAt(value: Float, place: Int): Int =
    floor(value / DIGIT_RADIX.toFloat().pow(place)).toInt().mod(DIGIT_RADIX)

private fun countDigits(value: Int): Int = value.toString().length

private const val DIGIT_RADIX = 10
