/*
 * Bundles counts keyed by Long with a review callback; the defaults are empty and do nothing.
 */
package com.velnoro.mobile.ui.shell.host

class ReviewCountState(
    val needsCheckByList: Map<Long, Int> = emptyMap(),
    val onReview: (songId: Long) -> Unit = {},
)
