package com.velnoro.app.ui.shell.syncresolve

/**
 * The pair shown in the Resolve Duplicates screen's modal: its position among all pairs and the
 * action that closes the modal.
 */
internal data class ResolveDuplicatesOpenPair(
    val position: Int,
    val total: Int,
    val onBack: () -> Unit,
) {
    /**
     * With position 2 and total 5 this reads "2 of 5"; position is shown as given, with no shift
     * from a zero-based index.
     */
    val label: String get() = "$position of $total"
}
