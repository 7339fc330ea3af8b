/*
 * Pairs a candidate with a display detail string for one pick row.
 */
package com.velnoro.app.ui.shell.dialogs

data class CombineListPickRow(
    val candidate: CombineListCandidate,
    val detail: String
)
