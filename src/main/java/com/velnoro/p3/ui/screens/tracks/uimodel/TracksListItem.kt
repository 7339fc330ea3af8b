/*
 * Models the rows of the tracks list as a sealed type whose key comes from the wrapped model's row
 * key.
 */
package com.velnoro.p3.ui.screens.tracks.uimodel

sealed interface TracksListItem {
    val key: String

    data class PendingCaptureItem(val model: PendingCaptureListItemUiModel) : TracksListItem {
        override val key: String get() = model.rowKey

        override fun toString(): String = "PendingCapture(model=$model)"
    }
}
