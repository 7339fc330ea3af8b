/*
 * Pairs the displayed text with a query, which defaults to that same text.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

@Immutable
data class CompactSearchLink(
  val text: String,
  val query: String = text
)
