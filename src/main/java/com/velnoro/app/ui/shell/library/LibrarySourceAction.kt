/*
 * Pairs a source kind with its table source action, visible only inside this file.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind

private data class LibrarySourceAction(
    val kind: SourceKind,
    val action: TangleTableSourceAction,
)
