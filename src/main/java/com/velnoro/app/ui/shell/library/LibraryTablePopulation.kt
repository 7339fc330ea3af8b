package com.velnoro.app.ui.shell.library

/**
 * Flags deciding what the library table shows while its content is being populated; restoringLabel
 * is null when no label is shown.
 */
data class LibraryTablePopulation(
    val showTopCards: Boolean,
    val holdTable: Boolean,
    val showSkeleton: Boolean,
    val restoringLabel: String?,
)

/** What the table shows for [this] population presentation. */
internal fun LibraryPopulationPresentation.rowConfigOf(): LibraryTablePopulation =
    LibraryTablePopulation(showTopCards, holdTable, showSkeleton, restoringLabel)
