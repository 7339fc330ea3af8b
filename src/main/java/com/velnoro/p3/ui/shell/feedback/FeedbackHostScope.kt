package com.velnoro.p3.ui.shell.feedback

/**
 * Where a [TangleFeedbackHost] sits: over the whole shell, where every shown message appears, or
 * over onboarding, where only the sign-in confirmation does.
 */
enum class FeedbackHostScope { Shell, Onboarding }
