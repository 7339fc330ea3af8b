package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.storedemo.DemoSizeFormatter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText

/** What the label shop's sheet buys: the whole release or the one track. */
enum class LabelPurchaseChoice { Release, Track }

/** The playlist purchase sheet's steps: looking the tracks up, ready to buy, buying. */
enum class PurchaseDemoPhase { Searching, Ready, Purchasing }

/**
 * The playlist purchase demo: each of the list's tracks with what it is on the store (owned,
 * bought, its price, not sold there), and Buy for the ones on sale. Nothing is paid.
 */
@Composable
fun PlaylistPurchaseDialog(
    state: PlaylistPurchaseDemoState,
    onPurchase: () -> Unit,
    onClose: () -> Unit,
) {
    val store = state.store.displayName
    TangleDialog(
        header = TangleDialogHeader(title = "Buy on $store", subtitle = state.playlistName, showDismissControl = true),
        onDismiss = onClose,
        modifier = Modifier.testTag("store-demo:playlist"),
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Buy ${state.purchasableRowCount} tracks · ${state.formatTotalSize}",
            onPrimary = onPurchase,
            primaryEnabled = state.phase == PurchaseDemoPhase.Ready && state.purchasableRowCount > 0,
            primaryLoading = state.phase == PurchaseDemoPhase.Purchasing,
            dismissLabel = "Close",
            onDismiss = onClose,
        ),
    ) {
        if (state.phase == PurchaseDemoPhase.Searching) {
            TangleListItem(title = "Looking for the tracks on $store…", leading = TangleListItemLeading.Loading, trailing = TangleListItemTrailing.None)
            return@TangleDialog
        }
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4)) {
            state.rows.forEach { row ->
                TangleListItem(
                    title = row.title,
                    subtitle = "${row.artist} · ${row.status.label()}",
                    modifier = Modifier.testTag(PlaylistRowKeys.rowKey(row.key)),
                    icon = if (row.status is PurchaseStatus.Available) AppIcons.shoppingCart else AppIcons.check,
                    trailing = TangleListItemTrailing.None,
                )
            }
        }
    }
}

private fun PurchaseStatus.label(): String = when (this) {
    PurchaseStatus.Owned -> "In your library"
    PurchaseStatus.Bought -> "Bought"
    is PurchaseStatus.Available -> DemoSizeFormatter.format(priceCents)
    PurchaseStatus.NotAvailable -> "Not sold here"
}

/**
 * The label shop's purchase demo for a track: the release it is on or the track alone, each with
 * its price, and Buy for the chosen one while it is not bought yet. Nothing is paid.
 */
@Composable
fun LabelPurchaseDialog(
    state: LabelPurchaseDemoState,
    onChoose: (LabelPurchaseChoice) -> Unit,
    onPurchase: () -> Unit,
    onClose: () -> Unit,
) {
    val request = state.request
    TangleDialog(
        header = TangleDialogHeader(title = request.labelName ?: "Label shop", subtitle = "${request.releaseName} · ${request.artist}", showDismissControl = true),
        onDismiss = onClose,
        modifier = Modifier.testTag("store-demo:label"),
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = if (state.hasAnyBought()) "Bought" else "Buy · ${state.priceLabel}",
            onPrimary = onPurchase,
            primaryEnabled = !state.hasAnyBought(),
            primaryLoading = state.purchasing,
            dismissLabel = "Close",
            onDismiss = onClose,
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4)) {
            TangleListItem(
                title = "${request.releaseName} (${state.releaseTrackCount} tracks)",
                subtitle = if (state.releaseBought) "Bought" else state.releasePriceLabel,
                icon = AppIcons.disc,
                trailing = TangleListItemTrailing.None,
                selected = state.choice == LabelPurchaseChoice.Release,
                onClick = { onChoose(LabelPurchaseChoice.Release) },
            )
            TangleListItem(
                title = request.trackTitle,
                subtitle = if (state.trackBought) "Bought" else state.trackPriceLabel,
                icon = AppIcons.musicNotes,
                trailing = TangleListItemTrailing.None,
                selected = state.choice == LabelPurchaseChoice.Track,
                onClick = { onChoose(LabelPurchaseChoice.Track) },
            )
            state.justBought?.let { TangleText(text = "Bought in the demo: nothing was paid.", style = TangleDesignSystem.typography.uiSmRegular) }
        }
    }
}
