/*
 * Immutable snapshot of the playlist purchase screen: store, playlist name, phase and one row per
 * track. Totals are derived from the rows on every read, so a copy with new rows needs no extra
 * bookkeeping.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Immutable
import com.velnoro.p3.domain.storedemo.DemoSizeFormatter
import com.velnoro.p3.domain.storedemo.DemoStore

@Immutable
data class PlaylistPurchaseDemoState(
    val store: DemoStore,
    val playlistName: String,
    val phase: PurchaseDemoPhase = PurchaseDemoPhase.Searching,
    val rows: List<PurchaseDemoTrackRow> = emptyList(),
) {
    val formatTotalSize: String
        get() = DemoSizeFormatter.format(purchasableRows().sumOf { it.priceCents })

    val purchasableRowCount: Int get() = purchasableRows().count()

    fun countNotOwned(): Int = rows.count { it.status !is PurchaseStatus.NotAvailable }

    fun countSkipped(): Int = rows.count { it.status == PurchaseStatus.Owned }

    fun countFailed(): Int = rows.count { it.status == PurchaseStatus.Bought }

    fun countOwned(): Int = rows.count { it.status == PurchaseStatus.NotAvailable }

    /**
     * Keeps only Available statuses, e.g. rows priced 100 and 250 plus an Owned row give a total
     * of 350 and a count of 2.
     */
    private fun purchasableRows(): List<PurchaseStatus.Available> =
        rows.mapNotNull { row -> (row.status as? PurchaseStatus.Available) }
}
