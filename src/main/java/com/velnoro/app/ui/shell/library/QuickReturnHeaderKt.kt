package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Remembers a [CollapsingToolbarState] across recompositions. */
@Composable
internal fun rememberQuickReturnHeaderState(): CollapsingToolbarState = remember { CollapsingToolbarState() }
