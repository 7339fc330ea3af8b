/*
 * Decides through two static composition locals whether a sidebar row handles scrolling to its
 * selection; without a provider, the locals default to false and an empty set.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalScrollOwnerEnabled: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf(::defaultScrollOwnerEnabled)

val LocalPinnedIds: ProvidableCompositionLocal<Set<String>> =
    staticCompositionLocalOf(::defaultPinnedIds)

private fun defaultScrollOwnerEnabled(): Boolean = false

private fun defaultPinnedIds(): Set<String> = emptySet()

@Composable
fun sidebarRowOwnsSelectionScroll(
    key: String,
    enabled: Boolean,
): Boolean {
    if (!enabled) return false
    if (LocalScrollOwnerEnabled.current) return true
    // With the override off, a pinned key opts out: key "a" with pinned {"a"} returns false.
    return key !in LocalPinnedIds.current
}
