/*
 * Exposes two ColumnScope composable lambdas that fill an inspector column with sample text.
 * syncStatusLambda emits two titled info items, and duplicateTracksLambda emits two one-line tips.
 * Each runs inside the caller's column, so its entries stack in the order they are called.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnoro.ui.shell.inspector.InspectorInfoItem
import com.velnoro.ui.shell.inspector.InspectorInfoTip

// Composable content used by the inspector info components gallery.
internal object InspectorInfoGalleryComposables {

    val syncStatusLambda: @Composable ColumnScope.() -> Unit = {
        SyncStatusContent()
    }

    /**
     * This lambda shows only the two tips, and the item titled "Duplicate tracks" is emitted by
     * syncStatusLambda.
     */
    val duplicateTracksLambda: @Composable ColumnScope.() -> Unit = {
        DuplicateTracksContent()
    }

    @Composable
    private fun ColumnScope.SyncStatusContent() {
        InspectorInfoItem(
            title = "Sync status",
            body = "The latest source state will be available after the next sync.",
        )
        InspectorInfoItem(
            title = "Duplicate tracks",
            body = "Tracks can be reviewed and resolved without changing the source.",
        )
    }

    @Composable
    private fun ColumnScope.DuplicateTracksContent() {
        InspectorInfoTip("Keep source-side changes in the source that owns them.")
        InspectorInfoTip("Resolve duplicates only after reviewing the proposed matches.")
    }
}
