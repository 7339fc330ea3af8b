package com.velnoro.app.ui.screens.sources

/**
 * A pending move of existing downloads from one folder to another.
 */
data class BandcampFolderMoveUiState(
    val from: String,
    val to: String,
    /** How many downloads the old folder holds. */
    val downloads: Int = java.io.File(from).listFiles()?.size ?: 0,
)
