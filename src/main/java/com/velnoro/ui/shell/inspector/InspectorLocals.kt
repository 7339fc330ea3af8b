package com.velnoro.ui.shell.inspector

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp

/** Inspector spacing; null unless a value is provided. */
val inspectorSpacingLocal: ProvidableCompositionLocal<Dp?> =
    staticCompositionLocalOf<Dp?> { null }
