package com.velnoro.app.ui.screens.sources

/**
 * A pending move of existing downloads from one folder to another.
 */
data class BandcampFolderMoveUiState(
    val from: String,
    val to: String,
    val downloads: Int,
)
