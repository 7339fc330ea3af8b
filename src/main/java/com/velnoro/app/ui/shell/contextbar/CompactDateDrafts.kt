/*
 * Holds unparsed text drafts for start, end and amount, defaulting to empty strings and Day.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.filtering.RelativeDateUnit

internal data class CompactDateDrafts(
    val start: String = "",
    val end: String = "",
    val amount: String = "",
    val unit: RelativeDateUnit = RelativeDateUnit.Day
)
