/*
 * Describes one selectable import source; isAvailable only mirrors available, and description is
 * private, so callers cannot read it.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class PreviewSource(
    val id: SourceId,
    val title: String,
    private val description: String,
    val kind: SourceKind,
    val available: Boolean,
    val unavailableMessage: String?,
) {
    val isAvailable: Boolean get() = available
}
