/*
 * Draws a flippable card showing an access code and lets the user turn it by tapping, dragging or
 * flinging, or through an accessibility click action. Until the first touch or click, the pose
 * comes from a looping timer fed to poseAt, or from getIdlePose when motion is off. The first
 * interaction copies that pose into the manual tilt state and switches to manual mode for good.
 * From then on, drags write the tilt state directly, and releases hand it to a set of springs that
 * settle it on a half-turn. Pose, translations and scale all go to SauceBossCardSurface.
 */
package com.velnoro.p3.ui.shell.branding.sauceboss

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tanh

@Composable
fun SauceBossTouchCard(
    code: String,
    modifier: Modifier = Modifier,
    width: Dp = 140.dp,
) {
    // Reduced motion: a zero motion duration scale turns the idle animations off
    val reduceMotion = remember { mutableStateOf(false) }
    // Reads the frame clock's duration scale once, on first composition; if the context has no
    // such element, the scale counts as 1 and motion stays on.
    LaunchedEffect(Unit) {
        val scale = currentCoroutineContext()[MotionDurationScale]?.scaleFactor ?: 1f
        reduceMotion.value = scale <= 0f
    }
    // Motion must be enabled by motionEnabledLocal and not turned off by a zero or negative
    // duration scale.
    val motionEnabled = motionEnabledLocal.current && !reduceMotion.value
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // isFront is false until the first touch or click; resetManualFlip is the only place that sets
    // it, and it never goes back to false.
    val isFront = remember { mutableStateOf(false) }
    val flipAngle = remember { mutableFloatStateOf(0f) }

    // Advances the idle animation phase every frame until the card is handled
    LaunchedEffect(motionEnabled, isFront.value) {
        if (motionEnabled && !isFront.value) {
            // Zero means no frame seen yet, so the first frame only records its time and adds
            // nothing.
            var lastNanos = 0L
            while (true) {
                withFrameNanos { now ->
                    if (lastNanos != 0L) {
                        val dt = (now - lastNanos) / 1_000_000_000f
                        // flipAngle counts seconds and wraps at 8; for example, 7.99 plus a 16 ms
                        // frame becomes about 0.006.
                        flipAngle.floatValue = (flipAngle.floatValue + dt) % 8f
                    }
                    lastNanos = now
                }
            }
        }
    }

    val tiltX = remember { mutableFloatStateOf(0f) }
    val tiltY = remember { mutableFloatStateOf(0f) }
    val rotationXValue = remember { mutableFloatStateOf(0f) }
    val rotationYValue = remember { mutableFloatStateOf(0f) }
    val scaleValue = remember { mutableFloatStateOf(1f) }
    // Holds the job now driving scale or settle springs, so a new gesture or settle can cancel it
    // before starting its own.
    val animationJob = remember { mutableStateOf<Job?>(null) }

    // This phase only grows and is never wrapped; it only feeds sin.
    val idleWobblePhase = remember { mutableFloatStateOf(0f) }
    // Once the card is handled, a slow wobble phase keeps running instead
    LaunchedEffect(motionEnabled, isFront.value) {
        // Because both loops are keyed on the same values and check opposite isFront states, at
        // most one of them ticks at a time.
        if (motionEnabled && isFront.value) {
            var lastNanos = 0L
            while (true) {
                withFrameNanos { now ->
                    if (lastNanos != 0L) {
                        val dt = ((now - lastNanos) / 1_000_000_000f)
                        idleWobblePhase.floatValue = idleWobblePhase.floatValue + dt
                    }
                    lastNanos = now
                }
            }
        }
    }

    val display: SauceBossCardPose = if (!isFront.value && motionEnabled) {
        poseAt(flipAngle.floatValue)
    } else if (!isFront.value) {
        getIdlePose()
    } else {
        // Sways the manual pose by up to 2.5 degrees on rotationX and 1.5 on rotationZ; both are
        // zero when motion is off.
        val wobbleY = if (motionEnabled) 2.5f * sin(idleWobblePhase.floatValue * 1.3f) else 0f
        val wobbleRotationX = if (motionEnabled) 1.5f * sin(idleWobblePhase.floatValue * 0.9f) else 0f
        poseWith(
            rotationY = tiltX.floatValue,
            rotationX = tiltY.floatValue + wobbleY,
            rotationZ = wobbleRotationX,
        )
    }
    val isFrontFace = display.isFrontFacing
    val rotX = rotationXValue.floatValue
    val rotY = rotationYValue.floatValue
    val scale = scaleValue.floatValue

    // crossesEdge compares front-facing at the current and target tilt with zero X rotation, so
    // the haptic fires only when the settle turns the other face toward the viewer.
    fun startCardSettle(targetTiltX: Float, velocityPx: Float = 0f) {
        val crossesEdge = poseWith(tiltX.floatValue, 0f).isFrontFacing !=
            poseWith(targetTiltX, 0f).isFrontFacing
        animationJob.value?.cancel()
        // All five springs are children of one job, so cancelling animationJob stops all of them
        // together.
        animationJob.value = scope.launch {
            launch {
                animate(
                    initialValue = tiltX.floatValue,
                    targetValue = targetTiltX,
                    initialVelocity = velocityPx,
                    animationSpec = spring(
                        dampingRatio = 0.62f,
                        stiffness = 200f,
                    ),
                ) { value, _ -> tiltX.floatValue = value }
                // animate suspends until the spring ends, so the haptic comes after the card has
                // settled, not when the settle starts.
                if (crossesEdge) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
            }
            launch {
                animate(
                    initialValue = tiltY.floatValue,
                    targetValue = 0f,
                    animationSpec = spring(
                        dampingRatio = 0.5f,
                        stiffness = 200f,
                    ),
                ) { value, _ -> tiltY.floatValue = value }
            }
            launch {
                animate(
                    initialValue = rotationXValue.floatValue,
                    targetValue = 0f,
                    animationSpec = spring(
                        dampingRatio = 0.55f,
                        stiffness = 400f,
                    ),
                ) { value, _ -> rotationXValue.floatValue = value }
            }
            launch {
                animate(
                    initialValue = rotationYValue.floatValue,
                    targetValue = 0f,
                    animationSpec = spring(
                        dampingRatio = 0.55f,
                        stiffness = 400f,
                    ),
                ) { value, _ -> rotationYValue.floatValue = value }
            }
            launch {
                animate(
                    initialValue = scaleValue.floatValue,
                    targetValue = 1f,
                    animationSpec = spring(
                        stiffness = 400f,
                    ),
                ) { value, _ -> scaleValue.floatValue = value }
            }
        }
    }

    // Copies the running automatic pose into the tilt values so the card does not jump when manual
    // control begins; it only does anything the first time.
    fun resetManualFlip() {
        if (isFront.value) return
        val pose = poseAt(flipAngle.floatValue)
        tiltX.floatValue = pose.rotationY
        tiltY.floatValue = pose.rotationX
        isFront.value = true
    }

    fun toggleFlip() {
        resetManualFlip()
        // Flips by one half-turn from the nearest half-turn: tiltX 170 rounds to n = 1 and targets
        // 360, while tiltX -10 rounds to n = 0 and targets 180.
        val n = kotlin.math.round(tiltX.floatValue / 180f)
        val target = n * 180f + 180f
        // With motion off, the tilt jumps straight to the target and the haptic fires at once.
        if (!motionEnabled) {
            tiltX.floatValue = target
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            return
        }
        startCardSettle(target)
    }

    val stateLabel = if (isFrontFace) "Front" else "Back"

    val gestureModifier = modifier
        .width(width)
        .semantics(mergeDescendants = false) {
            role = Role.Button
            stateDescription = stateLabel
            // Gives accessibility services the same flip a tap would do; returning true reports
            // the action as handled.
            onClick(label = "Flip card") {
                toggleFlip()
                true
            }
        }
        .pointerInput(motionEnabled) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // Any settle still running is stopped so the finger takes over from its current
                // values.
                animationJob.value?.cancel()
                resetManualFlip()
                var totalDx = 0f
                var totalDy = 0f
                var isDrag = false
                val velocityTracker = VelocityTracker()
                velocityTracker.addPosition(down.uptimeMillis, down.position)
                if (motionEnabled) {
                    // Press feedback that grows the card to 1.05; startCardSettle later cancels
                    // this job and springs the scale back to 1.
                    animationJob.value = scope.launch {
                        animate(
                            initialValue = scaleValue.floatValue,
                            targetValue = 1.05f,
                            animationSpec = spring(stiffness = 1_500f),
                        ) { value, _ -> scaleValue.floatValue = value }
                    }
                }
                drag(down.id) { change ->
                    val delta = change.positionChange()
                    totalDx += delta.x
                    totalDy += delta.y
                    // Totals are added up from the first down, so slow small moves still pass
                    // touch slop in the end.
                    if (!isDrag &&
                        (abs(totalDx) > viewConfiguration.touchSlop || abs(totalDy) > viewConfiguration.touchSlop)
                    ) {
                        isDrag = true
                    }
                    // Below slop, or with motion off, events are left unconsumed and the card does
                    // not move.
                    if (!isDrag || !motionEnabled) return@drag
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    // Each pixel of horizontal movement turns the card 0.45 degrees; vertical tilt
                    // is held to plus or minus 28 degrees.
                    tiltX.floatValue = tiltX.floatValue + delta.x * 0.45f
                    tiltY.floatValue = (tiltY.floatValue - delta.y * 0.45f)
                        .coerceIn(-28f, 28f)
                    // tanh eases the offset toward 90 without reaching it: a totalDx of 270 px
                    // gives about 68.5.
                    rotationXValue.floatValue = 90f * tanh(totalDx / 270f)
                    rotationYValue.floatValue = 90f * tanh(totalDy / 270f)
                }
                // A press that never passed slop counts as a tap and flips the card.
                if (!isDrag) {
                    toggleFlip()
                } else if (motionEnabled) {
                    // Velocity is scaled by the same 0.45 as the drag, so it is in degrees per
                    // second for the spring's starting speed.
                    val flingVelocity = velocityTracker.calculateVelocity().x * 0.45f
                    val current = tiltX.floatValue
                    val target = wrapHalfTurn(current, flingVelocity)
                    startCardSettle(target, flingVelocity)
                }
            }
        }

    // rotationXValue and rotationYValue are passed as the translations.
    SauceBossCardSurface(
        accessCode = code,
        pose = display,
        modifier = gestureModifier,
        translationX = rotX,
        translationY = rotY,
        surfaceScale = scale,
    )
}
