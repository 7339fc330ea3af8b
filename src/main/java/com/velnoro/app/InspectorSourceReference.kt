/*
 * Singleton callback that passes each SourceKind straight to the top-level openInspectorSource
 * function.
 */
package com.velnoro.app

import com.velnoro.music.ui.designsystem.icons.SourceKind

private object InspectorSourceReference : (SourceKind) -> Unit {
    override fun invoke(p1: SourceKind) = openInspectorSource(p1)
}
