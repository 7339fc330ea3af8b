/*
 * Provides the compact top app bar's row content as a lambda that draws nothing.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object CompactTopAppBarComposables {

    internal val topAppBarContent: @Composable RowScope.() -> Unit = { }
}
