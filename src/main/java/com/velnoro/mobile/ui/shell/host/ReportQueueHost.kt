package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf

/** Shell host state provided to descendants; null when none is provided. */
val LocalShellHostState = staticCompositionLocalOf<ShellHostState?> { null }

/** [LocalShellHostState] under the name the library's rows read it by. */
val hostLocal get() = LocalShellHostState

/**
 * The scope is unused; the result only carries the host so dispose can reset loading.
 */
private fun registerReportQueueListener(host: ShellHostState, scope: DisposableEffectScope): DisposableEffectResult =
    ReportQueueDisposable(host)

/**
 * Pushes [open] into the host's loading state and resets it to false when the effect is
 * disposed. Does nothing when [host] is null.
 */
@Composable
fun ReportQueueOpen(host: ShellHostState?, open: Boolean) {
    // With a null host no effects are registered, so nothing is reset later either.
    val current = host ?: return
    // Keyed on open so each change relaunches and pushes the new value.
    LaunchedEffect(current, open) {
        current.updateLoading(open)
    }
    // Keyed on the host only: toggling open does not dispose, but swapping hosts resets the old
    // host's loading to false.
    DisposableEffect(current) {
        registerReportQueueListener(current, this)
    }
}
