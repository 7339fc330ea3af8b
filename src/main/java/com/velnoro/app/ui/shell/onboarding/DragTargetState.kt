/*
 * Holds the Compose-observable state of one drag target: pointer and last offsets, highlight and
 * dismissal flags, and a float animation starting at 0f.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

@Stable
class DragTargetState(val enabled: Boolean) {
    /**
     * Unspecified, not Zero, is the starting value, so "no pointer position yet" stays distinct
     * from a real position at the origin.
     */
    var pointerOffset by mutableStateOf(Offset.Unspecified)
    var lastOffset by mutableStateOf(Offset.Zero)
    var highlighted by mutableStateOf(false)
    var dismissed by mutableStateOf(false)
    val alphaAnimatable: Animatable<Float, AnimationVector1D> = Animatable(0f)
}
