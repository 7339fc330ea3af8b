package com.velnoro.p3.ui.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Content lambdas for the top bar and the list.
 */
class SlotContent(
    val bar: @Composable (nav: () -> Unit, extra: @Composable RowScope.() -> Unit) -> Unit,
    val list: @Composable () -> Unit
)
