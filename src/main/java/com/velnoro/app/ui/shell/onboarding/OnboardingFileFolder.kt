/*
 * One onboarding folder entry, which by default is not importing, can be opened and has no source
 * instance id.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingFileFolder(
    val id: Long,
    val path: String,
    val importType: String,
    val name: String,
    val sourceInstanceId: Long? = null,
    val importing: Boolean = false,
    val canOpen: Boolean = true,
)
