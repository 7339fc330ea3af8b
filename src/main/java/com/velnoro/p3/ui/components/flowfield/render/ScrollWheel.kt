package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.ui.input.pointer.PointerEvent
import com.velnoro.tangle.platform.OperatingSystem
import java.awt.event.MouseWheelEvent

/**
 * Extracts the mouse-wheel delta from a pointer event carrying a native [MouseWheelEvent], or null for any
 * other event or for a wheel event that should not zoom.
 */
fun extractWheelDelta(event: PointerEvent): Float? {
    // Events with no native wheel event, such as touch input, are never treated as zoom.
    val wheel = (event.nativeEvent as? MouseWheelEvent) ?: return null
    // Only a discrete, whole-number wheel click counts as a zoom step.
    return computeWheelDelta(
        OperatingSystem.current(),
        wheel.scrollType,
        wheel.wheelRotation,
        wheel.preciseWheelRotation,
    )
}

/**
 * Pure decision for [extractWheelDelta]: the wheel delta to treat as a graph zoom, or null.
 *
 * On macOS every wheel event yields null. On other platforms a delta is returned only for a unit-scroll
 * event with a non-zero rotation that matches its precise rotation.
 *
 * @param system The current operating system.
 * @param scrollType The event's scroll type.
 * @param wheelRotation The integer wheel rotation.
 * @param preciseRotation The precise wheel rotation.
 */
internal fun computeWheelDelta(
    system: OperatingSystem,
    scrollType: Int,
    wheelRotation: Int,
    preciseRotation: Double,
): Float? {
    // Every wheel event on macOS is left to other handling and never zooms here.
    if (system == OperatingSystem.MACOS) return null
    if (scrollType != MouseWheelEvent.WHEEL_UNIT_SCROLL) return null
    // A fractional precise rotation marks smooth scrolling; only whole clicks such as 1.0 against
    // 1 pass.
    if (wheelRotation == 0 || preciseRotation != wheelRotation.toDouble()) return null
    return wheelRotation.toFloat()
}
