package com.velnoro.payments.ui.shell.membership

/** The steps of becoming a supporter during onboarding, each with its back-stack tag (pageTag). */
enum class SupporterOnboardingPage { Offer, Plan, Account, EmailConfirmation, Review, SupportConfirmed, Code }
