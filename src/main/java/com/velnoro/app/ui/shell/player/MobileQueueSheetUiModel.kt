/*
 * Immutable values for a queue sheet; loadedVersion defaults to zero when omitted.
 */
package com.velnoro.app.ui.shell.player

data class MobileQueueSheetUiModel(
    val label: String?,
    val size: Int,
    val currentIndex: Int,
    val remaining: Int,
    val skipSamples: Boolean,
    val loadedVersion: Int = 0,
)
