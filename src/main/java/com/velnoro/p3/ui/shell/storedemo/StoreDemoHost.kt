package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.storedemo.DemoStore
import com.velnoro.p3.domain.storedemo.PurchaseRepository
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.ui.shell.inspector.InspectorListAction
import com.velnoro.ui.shell.inspector.InspectorListContentData
import org.koin.compose.currentKoinScope

/** Shows the playlist and label purchase demo dialogs while they have state. */
@Composable
fun StoreDemoDialogHost() {
    val scope = currentKoinScope()
    // Both view models are remembered per Koin scope, so this host and the remember functions
    // below share instances from the same scope.
    val playlistVm = remember(scope) { scope.get<PlaylistPurchaseDemoViewModel>() }
    val labelVm = remember(scope) { scope.get<LabelPurchaseDemoViewModel>() }
    val playlistState by playlistVm.state.collectAsState()
    val labelState by labelVm.uiState.collectAsState()
    // Each dialog is shown only while its view model exposes non-null state; closing clears that
    // state and removes the dialog.
    playlistState?.let { state ->
        PlaylistPurchaseDialog(
            state = state,
            onPurchase = playlistVm::purchase,
            onClose = playlistVm::clear,
        )
    }
    labelState?.let { state ->
        LabelPurchaseDialog(
            state = state,
            onChoose = labelVm::selectChoice,
            onPurchase = labelVm::purchase,
            onClose = labelVm::reset,
        )
    }
}

/**
 * Label-demo availability for a track: returns null unless the label store
 * flag is on. "Buy" hands the store info to the label view model; "Open"
 * hands a URL built from the label and release to the system browser.
 */
@Composable
fun rememberLabelStoreDemo(track: Track2): LabelStoreAvailabilityState? {
    val scope = currentKoinScope()
    val flags = remember(scope) { scope.get<FeatureFlags>() }
    // Returning before the label view model is fetched keeps it unresolved while the flag is off;
    // the flag is read as state, so turning it on recomposes into the branch below.
    if (!flags.labelStoreDemoEnabled.collectAsState().value) return null
    val labelVm = remember(scope) { scope.get<LabelPurchaseDemoViewModel>() }
    // The store info is mapped once per track and view model, and both actions capture that same
    // info.
    return remember(track, labelVm) {
        val info = toStoreInfo(track)
        LabelStoreAvailabilityState(
            labelName = info.labelName,
            buyAction = { labelVm.loadRequest(info) },
            openAction = {
                BrowserLauncher.open(
                    buildBandcampSearchUrl(info.labelName, info.releaseName),
                )
            },
        )
    }
}

/** Playlist store-demo state, or null when the flag is off. */
@Composable
fun rememberPlaylistStoreDemo(): StoreDemoState? {
    val scope = currentKoinScope()
    val flags = remember(scope) { scope.get<FeatureFlags>() }
    if (!flags.storePurchaseDemoEnabled.collectAsState().value) return null
    val repo = remember(scope) { scope.get<PurchaseRepository>() }
    val vm = remember(scope) { scope.get<PlaylistPurchaseDemoViewModel>() }
    val currentStore by repo.currentStore.collectAsState()
    val skipped by repo.tracksByStore.collectAsState()
    val known by repo.knownTags.collectAsState()
    // The count is every skipped track across all stores plus known tags; for example, stores
    // holding 2 and 3 tracks with 4 known tags give 9.
    val total = skipped.values.sumOf { it.size } + known.size
    // Keyed on the total rather than the maps, so the state is rebuilt only when the count or
    // store changes, not on every map emission with the same size.
    return remember(currentStore, total, repo, vm) {
        StoreDemoState(
            store = currentStore,
            stores = DemoStore.entries,
            onSelect = repo::setTarget,
            onReset = repo::reset,
            onOpen = vm::loadPlaylist,
            purchaseCount = total,
        )
    }
}

/**
 * Prepends a **Buy on <store>** action to `actionGroups` when both a store
 * demo and a tag are given; otherwise returns this unchanged.
 */
fun InspectorListContentData.appendBuyAction(
    storeDemo: StoreDemoState?,
    tag: Tag?,
): InspectorListContentData {
    if (storeDemo == null || tag == null) return this
    val buy = InspectorListAction(
        label = "Buy on ${storeDemo.store.displayName}",
        icon = AppIcons.shoppingCart,
        trailing = TangleListItemTrailing.Chevron,
        secondaryText = "Get the tracks you don’t have yet",
        onClick = { storeDemo.onOpen(tag) },
    )
    // The buy item forms its own single-item group placed ahead of the existing groups, so it
    // appears first without merging into them.
    return copy(actionGroups = listOf(listOf(buy)) + actionGroups)
}
