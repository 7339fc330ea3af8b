/*
 * Exposes two slot lambdas that place TableCellsGallery inside a Box carrying the caller's
 * modifier. The regular and wide variants render identical content, so only the modifier a caller
 * passes makes them differ.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object TableCellsGalleryComposables {
    val tableCellsGalleryBody: @Composable (Modifier) -> Unit = { modifier -> TableCellsGalleryBodyContent(modifier) }

    val tableCellsGalleryBodyWide: @Composable (Modifier) -> Unit = { modifier -> TableCellsGalleryBodyWideContent(modifier) }

    @Composable
    private fun TableCellsGalleryBodyContent(modifier: Modifier) {
        Box(modifier) { TableCellsGallery() }
    }

    @Composable
    private fun TableCellsGalleryBodyWideContent(modifier: Modifier) {
        Box(modifier) { TableCellsGallery() }
    }
}
