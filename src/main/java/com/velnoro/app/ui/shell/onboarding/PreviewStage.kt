package com.velnoro.app.ui.shell.onboarding

/** The onboarding's stages in order: the welcome with its source choices, connecting each chosen source, the supporter offer, and the finish. */
enum class PreviewStage { Welcome, Connecting, Supporter, Completion }
