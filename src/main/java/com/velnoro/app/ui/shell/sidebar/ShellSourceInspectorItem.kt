/*
 * Holds one labelled, identified inspector entry with a tag status that defaults to Normal.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus

data class ShellSourceInspectorItem(
    val id: String,
    val label: String,
    val status: TangleCollectionTagStatus = TangleCollectionTagStatus.Normal,
)
