package com.velnoro.app.ui.shell.sidebar

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.sourceKindLabel

/** The name a kind of source is shown under, as the sources' pages label it. */
object SourceTypeLabels {
    fun labelFor(kind: SourceKind): String = sourceKindLabel(kind)
}
