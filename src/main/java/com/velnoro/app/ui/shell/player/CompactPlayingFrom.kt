/*
 * Holds an immutable label with an optional scope item id; as a data class, instances compare by
 * value.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Immutable

@Immutable
data class CompactPlayingFrom(
    val label: String,
    val scopeItemId: String?,
)
