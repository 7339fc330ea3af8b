package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * Held in a single val so every header shares one lambda instance instead of making a new one each
 * time.
 */
internal object TanglePageHeaderLambdas {
    // Empty default content for the page header.
    val lambda: @Composable FlowRowScope.() -> Unit = { }
}
