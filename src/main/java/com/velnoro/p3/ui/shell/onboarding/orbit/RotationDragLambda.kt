package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.PI
import kotlin.math.abs
import kotlin.ranges.coerceIn

internal class RotationDragLambda(
    private val onDraggingChange: (Boolean) -> Unit,
    private val haptic: HapticFeedback,
    private val onTick: (Float) -> Unit,
    private val geometry: State<SourceOrbitGeometry>,
    private val onRotate: (Float) -> Unit
) {

    /**
     * Turns a one-pointer drag into orbit rotation. After touch slop, each move's angle around the
     * center is unwrapped and passed to onRotate in the orbit's 96-second unit. A short history of
     * accumulated rotation gives the release velocity. A fast release fires haptic feedback and
     * onTick with that velocity, clamped to ±220 units per second.
     */
    suspend fun AwaitPointerEventScope.runAwait() {
        // With requireUnconsumed false, a down already consumed by another handler still starts
        // this gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Dragging is reported before slop is reached, so the cancelled branch below must reset
        // it.
        onDraggingChange(true)
        val start = awaitTouchSlopOrCancellation(down.id) { change, _ ->
            change.consume()
        }
        if (start == null) {
            onDraggingChange(false)
            return
        }

        // Geometry is read through State on every event, so a geometry change mid-drag takes
        // effect at once.
        var previousAngle = geometry.value.angleOfPointer(start.position)
        var accumulatedRotation = 0f
        // Each sample is an uptime in milliseconds paired with the rotation accumulated so far in
        // radians, starting from 0.
        val movementHistory = ArrayDeque<Pair<Long, Float>>().apply {
            addLast(start.uptimeMillis to 0f)
        }
        // Keep only the last 100 ms of samples (at least two) for the release velocity.
        fun addSample(time: Long) {
            movementHistory.addLast(time to accumulatedRotation)
            // With samples at 0, 50, 120 and 180 ms, both 0 and 50 are dropped, leaving 120 and
            // 180.
            while (movementHistory.size > 2 && time - movementHistory.first().first > 100L) {
                movementHistory.removeFirst()
            }
        }

        drag(start.id) { change ->
            val currentAngle = geometry.value.angleOfPointer(change.position)
            var delta = currentAngle - previousAngle
            // Wrap the step into [-PI, PI] so crossing the seam doesn't jump a full turn.
            if (delta > PI.toFloat()) delta -= 2f * PI.toFloat()
            if (delta < -PI.toFloat()) delta += 2f * PI.toFloat()
            previousAngle = currentAngle
            accumulatedRotation += delta

            // The per-step delta is converted so that PI radians become 48 units.
            onRotate(delta.toAngleUnit())
            addSample(change.uptimeMillis)
            change.consume()
        }

        onDraggingChange(false)
        // Record the release as a sample so a still hold before lifting ages out older samples.
        val releaseTime = currentEvent.changes.firstOrNull { it.id == start.id }?.uptimeMillis
        // Only a strictly later time is added, which avoids a zero-length final interval.
        if (releaseTime != null && releaseTime > movementHistory.last().first) addSample(releaseTime)
        val sampleStart = movementHistory.first()
        val sampleEnd = movementHistory.last()
        val elapsedSeconds = (sampleEnd.first - sampleStart.first) / 1_000f
        // A single sample, or samples with the same time, give no velocity and no tick.
        if (elapsedSeconds > 0f) {
            // PI radians over 0.1 s is 480 units per second, which clamps to 220. The threshold of
            // 12 units per second is an eighth of a turn per second.
            val angularVelocity = ((sampleEnd.second - sampleStart.second) / elapsedSeconds)
                .toAngleUnit()
                .coerceIn(-220f, 220f)
            if (abs(angularVelocity) > 12f) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onTick(angularVelocity)
            }
        }
    }
}
