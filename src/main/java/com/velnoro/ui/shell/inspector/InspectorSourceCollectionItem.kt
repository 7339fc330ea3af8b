/*
 * Holds the immutable data for one item in a source collection: its id, label and tag status, plus
 * an optional source kind, click handler and link group id.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class InspectorSourceCollectionItem(
    val id: String,
    val label: String,
    val status: TangleCollectionTagStatus = TangleCollectionTagStatus.Normal,
    val source: SourceKind? = null,
    val onClick: (() -> Unit)? = null,
    val linkGroupId: Long? = null,
)
