package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Source

/**
 * The sources offered for a new list, together with the selection mode.
 */
class MergeSourceSelection(
    val mode: SourceSelectionMode,
    val sources: List<Source>,
)
