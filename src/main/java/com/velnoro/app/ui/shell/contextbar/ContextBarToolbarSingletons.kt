package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleTooltip

/**
 * Shared composable slot content for the context bar toolbar.
 */
object ContextBarToolbarSingletons {
    /** "Search everywhere [⌘⇧F]" tooltip content. */
    val searchContent: @Composable () -> Unit = { searchButtonContent() }

    /**
     * Wrapped once in an object-level lambda so toolbar callers pass the same stable instance on
     * every recomposition.
     */
    @Composable
    private fun searchButtonContent() {
        // The shortcut hint is part of the literal text, so changing the key binding means editing
        // this string too.
        TangleTooltip(text = "Search everywhere [⌘⇧F]")
    }
}
