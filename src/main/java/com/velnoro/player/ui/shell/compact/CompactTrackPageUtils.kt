package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.mobile.ui.shell.host.MobileShellTab

/** Compact drawer state for the current page; `null` when none is provided. */
internal val localNavigation: ProvidableCompositionLocal<CompactDrawerState?> = staticCompositionLocalOf { null }

/* Slide frames */

/** Frame where the destination page is fully visible. */
internal val shownSpec = CompactPushFrame(alpha = 1f, offsetFraction = 0f)

/** Frame where the page is parked off-screen. */
internal val hiddenSpec = CompactPushFrame(alpha = 0f, offsetFraction = -0.25f)

/**
 * Resolve [CompactTrackPageChange] for a single observation (pure).
 *
 * 1. A tab change always resolves to [CompactTrackPageChange.Tab].
 * 2. An open/close flip resolves to [CompactTrackPageChange.Push].
 * 3. Otherwise the previous change is kept.
 */
internal fun resolveChange(
    pageOpen: Boolean,
    prevTab: MobileShellTab,
    isOpen: Boolean,
    tab: MobileShellTab,
    pageChangePrev: CompactTrackPageChange,
): CompactTrackPageChange = when {
    // Tab is checked first, so a tab switch that also opens or closes the page never counts as a
    // push.
    tab != prevTab -> CompactTrackPageChange.Tab
    // Otherwise the previous change carries over, so a push stays in effect until a tab change.
    isOpen != pageOpen -> CompactTrackPageChange.Push
    else -> pageChangePrev
}
