/*
 * Display model for one orbit source, with its kind, availability and optional unavailable
 * message, badge and accessible name.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import com.velnoro.music.ui.designsystem.icons.SourceKind

data class OrbitSourceUi(
    val id: String,
    val name: String,
    val kind: SourceKind,
    val available: Boolean = true,
    val unavailableMessage: String? = null,
    val badgeLabel: String? = null,
    val accessibleName: String? = null,
)
