/*
 * Holds one shared composable lambda that draws a small overflow tag labelled with a count.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize

internal object LibraryTableRowSingletons {
    /**
     * Given 3, this renders a tag reading "+3", and the same lambda instance serves every caller.
     */
    val overflowTag: @Composable (Int) -> Unit = { count ->
        TangleCollectionTag(
            label = "+$count",
            source = SourceKind.Overflow,
            size = TangleCollectionTagSize.Small,
        )
    }
}
