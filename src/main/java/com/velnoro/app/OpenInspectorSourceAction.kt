/*
 * A singleton callback that forwards a source kind to openInspectorSource.
 */
package com.velnoro.app

import com.velnoro.music.ui.designsystem.icons.SourceKind

data object OpenInspectorSourceAction : (SourceKind) -> Unit {
    override fun invoke(kind: SourceKind) = openInspectorSource(kind)
}
