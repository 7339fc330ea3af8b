/*
 * Holds two fixed lazy-list item bodies, a loading line and a section header. Each is an
 * object-level lambda, so it is created once and can be passed straight as item content in a lazy
 * list.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText

internal object CompactLibrarySearchComposables {
    /**
     * Shows fixed "Looking…" text in the brand green, padded 16dp at the sides and 12dp above and
     * below.
     */
    val LoadingPlaceholder: @Composable LazyItemScope.() -> Unit = {
        TangleText(
            text = "Looking…",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = TangleDesignSystem.typography.textStyle(),
            color = LibraryColors.brandGreen,
        )
    }
    /**
     * Delegates to CompactSectionHeader with the fixed title.
     */
    val SourcesHeader: @Composable LazyItemScope.() -> Unit = {
        CompactSectionHeader(title = "Sources")
    }
}
