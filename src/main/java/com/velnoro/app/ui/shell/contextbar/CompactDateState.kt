/*
 * Four cases for a date entry; only Valid carries a parsed kotlinx LocalDate, and the other three
 * carry no data.
 */
package com.velnoro.app.ui.shell.contextbar

import kotlinx.datetime.LocalDate

internal sealed interface CompactDateState {
    data object Empty : CompactDateState
    data object Incomplete : CompactDateState
    data object Impossible : CompactDateState
    data class Valid(val date: LocalDate) : CompactDateState
}
