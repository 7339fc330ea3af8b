package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The current dialog controller; null when none has been provided.
 */
val LocalDialogState: androidx.compose.runtime.ProvidableCompositionLocal<InstinctDialogController?> =
    staticCompositionLocalOf { null }

/** [LocalDialogState] under the names other callers use. */
val LocalDialogController: ProvidableCompositionLocal<InstinctDialogController?> get() = LocalDialogState

object DialogLocals {
    val LocalDialogState: ProvidableCompositionLocal<InstinctDialogController?>
        get() = com.velnoro.p3.ui.designsystem.components.LocalDialogState
}
