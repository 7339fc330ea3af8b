package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleSection

/** A titled section of the compact player's track page: the design's section, [title] over [content]. */
@Composable
internal fun CompactPlayerSection(title: String, content: @Composable ColumnScope.() -> Unit) =
    TangleSection(title = title, content = content)
