/*
 * Immutable snapshot of per-source onboarding input, keeping the typed Bandcamp username and
 * Rekordbox path apart from their validated values and errors, which default to null.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingSourceSetup(
    val bandcampUsername: String = "",
    val bandcampValidatedUsername: String? = null,
    val bandcampError: String? = null,
    val bandcampValidating: Boolean = false,
    val bandcampFullAccessConnected: Boolean = false,
    val bandcampFullAccessError: String? = null,
    val rekordboxPath: String = "",
    val rekordboxValidatedPath: String? = null,
    val rekordboxError: String? = null,
    val fileFolders: List<OnboardingFileFolder> = emptyList(),
)
