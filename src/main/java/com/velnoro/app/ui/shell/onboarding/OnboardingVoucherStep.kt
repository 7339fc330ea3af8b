package com.velnoro.app.ui.shell.onboarding

/** Where the onboarding's supporter voucher stands: not started, signing up, waiting for the email's confirmation, or confirmed. */
enum class OnboardingVoucherStep { Inactive, Register, AwaitingConfirmation, Confirmed }
