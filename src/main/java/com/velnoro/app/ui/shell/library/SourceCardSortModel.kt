/*
 * Groups a library top card with a pending count, an optional update time and a usage rank.
 */
package com.velnoro.app.ui.shell.library

import kotlin.time.Instant

internal data class SourceCardSortModel(
    val card: LibraryTopCardModel,
    val pending: Int,
    val updatedAt: Instant?,
    val usageRank: Int,
)
