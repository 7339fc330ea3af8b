package com.velnoro.app.ui.shell.onboarding

/**
 * The onboarding entrance's timeline in milliseconds (OnboardingEntranceAnimation reads it): the
 * card fades in first, then the text, then the source rows and the orbit's nodes one after
 * another.
 */
internal object OnboardingEntranceTiming {
    const val cardFadeDuration = 420
    const val textRevealDuration = 400
    const val nodeFadeDuration = 320
    const val nodeSettleDuration = 480
    const val orbitBaseDelay = 360
    const val orbitStagger = 70
    const val orbitRevealDuration = 560

    fun nodeFadeStartDelay(index: Int): Int = 240 + 60 * index

    fun nodeSettleStartDelay(index: Int): Int = 280 + 60 * index
}
