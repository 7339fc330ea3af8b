package com.velnoro.app.ui.shell.onboarding

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared onboarding motion timings and layout spacing. */
object OnboardingMotionDimens {
    /**
     * Also used as the slide distance in pixels for the landing motion.
     */
    val spacing: Dp = 24.dp
    /**
     * Both transitions last 300 ms.
     */
    val slideDurationMs = 300
    val fadeDurationMs = 300
}
