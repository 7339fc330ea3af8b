package com.velnoro.playlist.ui.dnd

import androidx.compose.ui.geometry.Rect

/**
 * Drives auto-scrolling during a drag-to-reorder gesture.
 *
 * Tracks time spent in the edge zone, applies an ease-in ramp, and optionally adds
 * a speed multiplier past a delay (fast scroll). Call [reset] when the gesture ends.
 */
internal class EdgeAutoScroller(
  private val edgeZonePx: Float,
  private val overshootPx: Float,
  private val startSpeedPxPerSecond: Float,
  private val maxSpeedPxPerSecond: Float,
  private val rampDurationNanos: Long,
  private val boostDelayNanos: Long,
  private val boostRampNanos: Long,
  private val boostMultiplier: Float,
) {
  /** So we can subtract the last frame's time because this is approximately how long we were there. */
  private var lastFrameNanos: Long = 0L

  /** Direction of the current edge zone: -1, 0 or 1. */
  private var lastZone: Int = 0

  /** In nanoseconds. Used for the buildup ramp. */
  private var zoneEnterNanos: Long = 0L

  /** In nanoseconds. Use for the boost from being in the zone a while. */
  private var boostStartNanos: Long? = null

  /**
   * Returns the scroll distance in pixels for this frame, negative towards the top.
   *
   * Scrolling happens while the pointer is within the list's vertical bounds; if [force]
   * is set, it also happens when the pointer is outside them.
   */
  fun computeScrollSpeed(
    pointerMainAxis: Long,
    itemsRect: Rect,
    nowNanos: Long,
    force: Boolean,
    maxOffsetPx: Float,
  ): Float {
    // Past the scrollable range, scroll at full strength; otherwise use the edge zone.
    val pastEnd = edgeDirection(pointerMainAxis, itemsRect, maxOffsetPx)
    val (inputZone, inputStrength) = pastEnd?.let { it to 1f } ?: edgeZoneInfo(pointerMainAxis, itemsRect)

    // The low 32 bits hold the main-axis (y) float; the high 32 bits hold the cross-axis (x)
    // float.
    val pointerCenterY = Float.fromBits(pointerMainAxis.toInt())
    val insideBounds = pointerCenterY in itemsRect.top..itemsRect.bottom
    // Leaving every zone, or going out of bounds without force, clears the zone and boost, so the
    // next entry restarts the ramp.
    if (inputZone == 0 || (!insideBounds && !force)) {
      reset()
      return 0f
    }

    // Reset on zone transition so ramp/boost start fresh.
    if (inputZone != lastZone) {
      lastZone = inputZone
      zoneEnterNanos = nowNanos
      boostStartNanos = null
      // Pretend the duration of the first frame has elapsed so this frame gets a dt instead of 0s.
      lastFrameNanos = nowNanos - 16_666_667L
    }

    // Capped at 50 ms so a stalled frame can't produce one large jump; a negative gap becomes 0.
    val elapsedNanos = (nowNanos - lastFrameNanos).coerceIn(0L, 50_000_000L)
    lastFrameNanos = nowNanos
    val dtSeconds = elapsedNanos / 1_000_000_000f

    val rampProgress = if (rampDurationNanos <= 0L) 1f else {
      ((nowNanos - zoneEnterNanos).toFloat() / rampDurationNanos).coerceIn(progressStart, progressEnd)
    }
    // Quadratic, so speed builds slowly at first: at progress 0.5 the curve is 0.25.
    val easeOutCurve = rampProgress * rampProgress // ease-in
    val baseSpeed = startSpeedPxPerSecond +
      (maxSpeedPxPerSecond - startSpeedPxPerSecond) * easeOutCurve

    val multiplier = boostFactor(inputStrength, nowNanos)
    // With start 200 px/s, max 1000 px/s and progress 0.5, the base speed is 400 px/s. At full
    // strength, one 16.7 ms frame then scrolls about 6.7 px.
    return inputZone * baseSpeed * multiplier * inputStrength * dtSeconds
  }

  fun reset() {
    lastZone = 0
    boostStartNanos = null
  }

  /**
   * Once the pointer is deep enough into the edge zone, ramps a speed multiplier
   * quadratically up to [boostMultiplier] after [boostDelayNanos].
   */
  private fun boostFactor(activeDepth: Float, nowNanos: Long): Float {
    if (activeDepth < 0.9f) {
      boostStartNanos = null
      return fullBoost
    }

    // The boost clock starts on the first deep frame and is kept until depth drops below 0.9.
    val boostStart = boostStartNanos ?: nowNanos.also { boostStartNanos = it }
    val boostElapsed = nowNanos - boostStart - boostDelayNanos
    if (boostElapsed <= 0L) return fullBoost

    val t = if (boostRampNanos <= 0L) 1f else {
      (boostElapsed.toFloat() / boostRampNanos).coerceIn(progressStart, progressEnd)
    }
    // At boostMultiplier 3 and halfway through the ramp (t = 0.5), the factor is 1 + 2 * 0.25 =
    // 1.5.
    return fullBoost + (boostMultiplier - fullBoost) * t * t
  }

  /**
   * Returns -1 or 1 when the pointer, within the list's columns, is above 0 or below
   * [maxOffsetPx], else null.
   */
  private fun edgeDirection(
    pointerMainAxis: Long,
    itemsRect: Rect,
    maxOffsetPx: Float,
  ): Int? {
    // An empty rect or a zero or negative scroll range means there is no past-end direction; the
    // edge zone is used instead.
    val overflow = itemsRect.bottom - itemsRect.top <= 0f || maxOffsetPx <= 0f
    if (overflow) return null

    val pointerCrossAxis = Float.fromBits((pointerMainAxis shr 32).toInt())
    val columnSpan = itemsRect.left..itemsRect.right
    if (pointerCrossAxis !in columnSpan) return null

    val pointerY = Float.fromBits(pointerMainAxis.toInt())
    return when {
      // Past-end detection compares the raw y against 0 and maxOffsetPx, not against the rect.
      pointerY < progressStart -> -1
      pointerY > maxOffsetPx -> 1
      else -> null
    }
  }

  private fun edgeZoneInfo(pointerMainAxis: Long, itemsRect: Rect): Pair<Int, Float> {
    if (edgeZonePx <= 0f || edgeZonePx + overshootPx <= 0f) return Pair(0, 0f)
    if (itemsRect.bottom - itemsRect.top <= 0f) return Pair(0, 0f)

    val pointerCrossAxis = Float.fromBits((pointerMainAxis shr 32).toInt())
    if (pointerCrossAxis !in itemsRect.left..itemsRect.right) return Pair(0, 0f)

    // The zone is capped at half the rect height so the top and bottom zones never overlap. For
    // example, a zone of 80 on a 100 px rect becomes 50, and an overshoot of 20 makes softZone 70.
    val actualSoftZone = edgeZonePx.coerceAtMost((itemsRect.bottom - itemsRect.top) / 2f)
    val softZone = actualSoftZone + overshootPx
    val pointerMainAxisZoomedIn = Float.fromBits(pointerMainAxis.toInt())

    val enteringStartEdge = itemsRect.top + actualSoftZone - pointerMainAxisZoomedIn
    // Strength grows toward the edge and past it into the overshoot. With the sizes above, a
    // pointer 10 px below the top gives (50 - 10) / 70 ≈ 0.57, and one 20 px above the top gives
    // 1.
    if (enteringStartEdge > 0f && enteringStartEdge <= softZone) {
      return Pair(-1, (enteringStartEdge / softZone).coerceIn(progressStart, progressEnd))
    }

    val enteringEndEdge = pointerMainAxisZoomedIn - (itemsRect.bottom - actualSoftZone)
    if (enteringEndEdge > 0f && enteringEndEdge <= softZone) {
      return Pair(1, (enteringEndEdge / softZone).coerceIn(progressStart, progressEnd))
    }

    return Pair(0, 0f)
  }

  private companion object {
    const val fullBoost = 1f
    const val progressEnd = 1f
    const val progressStart = 0f
  }
}
