package com.velnoro.p3.ui.shell.connection

/** The wording of the connection dialog for one pending connect (ConnectionStateMapper builds it). */
data class ConnectionUiState(
    val title: String,
    val body: String,
    val keepBothLabel: String,
    val mergeLabel: String,
    val replaceLabel: String,
    val deleteImportLabel: String,
    val deleteTitle: String,
    val deleteBody: String,
) {
    val message: String get() = body
    val mergeDescription: String? get() = null
    val replaceDescription: String get() = deleteImportLabel
    val deleteConfirmTitle: String get() = deleteTitle
    val deleteConfirmMessage: String get() = deleteBody
}
