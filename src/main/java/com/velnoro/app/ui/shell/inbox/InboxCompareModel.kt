/*
 * Pairs a ref and an arrival heading with a list of compare rows.
 */
package com.velnoro.app.ui.shell.inbox

data class InboxCompareModel(
    val ref: String,
    val arrivalHeading: String,
    val rows: List<InboxCompareRow>,
)
