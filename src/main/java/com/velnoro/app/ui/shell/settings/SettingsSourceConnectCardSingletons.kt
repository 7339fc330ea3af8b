/*
 * Holds one shared composable lambda for a ColumnScope slot.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Composable-lambda singletons extracted from [SettingsSourceConnectCard]. */
object SettingsSourceConnectCardSingletons {
    /**
     * Draws nothing, so using it adds no content to the column.
     */
    internal val content: @Composable ColumnScope.() -> Unit = {}
}
