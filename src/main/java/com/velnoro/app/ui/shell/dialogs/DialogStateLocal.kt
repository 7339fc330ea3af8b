/*
 * Provides the selected merge source to composables; null when nothing is provided.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalSelectedMergeSource = staticCompositionLocalOf<MergeSourceSelection?> {
    null
}
