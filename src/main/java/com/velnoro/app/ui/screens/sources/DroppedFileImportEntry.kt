/*
 * Pairs a dropped file's path with the name shown for import.
 */
package com.velnoro.app.ui.screens.sources

data class DroppedFileImportEntry(
    val path: String,
    val name: String,
)
