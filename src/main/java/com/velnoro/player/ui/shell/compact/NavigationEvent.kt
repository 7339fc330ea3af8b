/*
 * Closed set of three navigation events; only PopToRoot carries data, the list of destinations it
 * popped.
 */
package com.velnoro.player.ui.shell.compact

sealed interface NavigationEvent {
  data object ScrollToTop : NavigationEvent
  data object CloseDetailsSheet : NavigationEvent
  data class PopToRoot(val poppedPages: List<CompactDestination>) : NavigationEvent
}
