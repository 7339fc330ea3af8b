/*
 * Pairs text labels keyed by Long ids with an optional warning string.
 */
package com.velnoro.app.ui.shell.dialogs

data class MergeSimilarity(
    val labels: Map<Long, String>,
    val warning: String?,
)
