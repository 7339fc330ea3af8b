/*
 * Immutable UI state for code entry: typed text, loading flag, optional error.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.runtime.Immutable

@Immutable
data class SupporterCodeEntryState(
    val code: String = "",
    val loading: Boolean = false,
    val error: String? = null,
)
