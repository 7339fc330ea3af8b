package com.velnoro.p3.domain.status

/** How far the first run's setup has come: not started, under way, or ready to go on. */
enum class OnboardingStatus { Idle, Pending, Ready }
