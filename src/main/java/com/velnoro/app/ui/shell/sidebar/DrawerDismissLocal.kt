package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Registers a drawer with the host that shows it: invoked when the drawer's content appears, it returns the callback
 * that closes that drawer, which the content runs when it leaves. Null where no host keeps drawers.
 */
val dismissCallbackLocal: ProvidableCompositionLocal<(() -> (() -> Unit)?)?> = staticCompositionLocalOf { null }
