package com.velnoro.app.ui.shell.onboarding

/** The steps of the onboarding's cloud-library import: preparing, importing, ready, or failed. */
enum class OnboardingCloudImportPhase { Preparing, Importing, Ready, Failed }
