/*
 * One list entry in a detach dialog, identified by a string id.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.music.ui.designsystem.icons.SourceKind

data class DetachList(
    val id: String,
    val name: String,
    val source: SourceKind,
    val type: CombineListType,
)
