/*
 * Immutable data holding the store options list and a purchase count.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Immutable

@Immutable
data class CompactStoreDemoUiModel(
    val stores: List<CompactStoreDemoOption>,
    val purchaseCount: Int,
)
