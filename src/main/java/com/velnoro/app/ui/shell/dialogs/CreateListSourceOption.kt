/*
 * Pairs a source with its display label and an optional creation target.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.CreationTarget
import com.velnoro.p3.domain.core.Source

data class CreateListSourceOption(
    val source: Source,
    val label: String,
    val creationTarget: CreationTarget?,
)
