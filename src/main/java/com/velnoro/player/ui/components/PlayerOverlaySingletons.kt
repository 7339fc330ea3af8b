package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds two empty RowScope composable lambdas as shared single instances; invoking either draws
 * nothing.
 */
object PlayerOverlaySingletons {
    val overlayRowContent: @Composable RowScope.() -> Unit = {}

    val overlayRowContentAlt: @Composable RowScope.() -> Unit = {}
}
