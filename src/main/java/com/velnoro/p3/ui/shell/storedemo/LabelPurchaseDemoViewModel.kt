/*
 * Runs a simulated purchase sheet for a release or one of its tracks. Four private flows hold the
 * caller-set inputs, and these are combined with the repository's purchased keys into one derived
 * state. The derived state is null until loadRequest supplies a request. purchase reads that
 * state, waits, records the bought key in the repository, and marks the choice as just bought.
 */
package com.velnoro.p3.ui.shell.storedemo

import com.velnoro.p3.domain.storedemo.DemoKeys
import com.velnoro.p3.domain.storedemo.DemoSizeFormatter
import com.velnoro.p3.domain.storedemo.PurchaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** @param repository Source of the purchased keys that decide the "already
 *  bought" state; demo purchases record their key into it. */
class LabelPurchaseDemoViewModel(
    private val repository: PurchaseRepository,
) {
    /**
     * SupervisorJob keeps one failed purchase coroutine from cancelling the rest of the scope,
     * including the stateIn collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Inputs overwritten by [loadRequest]/[selectChoice]/[purchase]/[reset]
     * and exposed combined by [uiState]. */
    private val pendingRequest = MutableStateFlow<LabelPurchaseDemoRequest?>(null)
    private val selectedChoice = MutableStateFlow(LabelPurchaseChoice.Release)
    private val purchasing = MutableStateFlow(false)
    private val justBoughtChoice = MutableStateFlow<LabelPurchaseChoice?>(null)

    /**
     * Eagerly starts collecting at once, so uiState.value is current even with no collectors, and
     * purchase reads it directly.
     */
    val uiState: StateFlow<LabelPurchaseDemoState?> =
        combine(
            pendingRequest,
            selectedChoice,
            purchasing,
            justBoughtChoice,
            repository.purchasedKeys(),
        ) { request, selected, purchasingNow, justBought, keys ->
            if(request == null) {
                null
            } else {
                val releaseInfo = DemoKeys.releaseInfo(request.releaseName)
                // The release key decides release ownership; track ownership below follows from
                // it.
                val releaseBought = keys.contains(DemoKeys.releaseKey(request.releaseName))
                // A bought release also counts as a bought track.
                val trackBought = releaseBought || keys.contains(DemoKeys.trackKey(request.trackKey))
                // Something already bought and nothing just bought: show Release.
                val choice = if(trackBought && justBought == null) {
                    LabelPurchaseChoice.Release
                } else {
                    selected
                }
                LabelPurchaseDemoState(
                    request = request,
                    choice = choice,
                    releaseTrackCount = releaseInfo.trackCount,
                    releasePriceLabel = DemoSizeFormatter.format(releaseInfo.releasePrice),
                    trackPriceLabel = DemoSizeFormatter.format(releaseInfo.trackPrice),
                    releaseBought = releaseBought,
                    trackBought = trackBought,
                    purchasing = purchasingNow,
                    justBought = justBought,
                )
            }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Replaces any pending request with [request] and resets the choice and
     * purchase flags.
     */
    fun loadRequest(request: LabelPurchaseDemoRequest) {
        selectedChoice.value = LabelPurchaseChoice.Release
        purchasing.value = false
        justBoughtChoice.value = null
        pendingRequest.value = request
    }

    fun selectChoice(choice: LabelPurchaseChoice) {
        // Changes are ignored during a purchase, so the displayed choice stays the one being
        // bought.
        if(!purchasing.value) selectedChoice.value = choice
    }

    fun purchase() {
        // The snapshot s fixes the key used after the delay, even if loadRequest replaces the
        // request in the meantime.
        val s = uiState.value ?: return
        if(s.purchasing || s.hasAnyBought()) return
        purchasing.value = true
        scope.launch {
            delay(2000L)
            val key =
                when(s.choice) {
                    LabelPurchaseChoice.Release -> DemoKeys.releaseKey(s.request.releaseName)
                    LabelPurchaseChoice.Track -> DemoKeys.trackKey(s.request.trackKey)
                }
            // The key is written to the repository before the flags change, so the combined state
            // sees the new key.
            repository.addPurchase(key)
            // Setting justBought stops the Release override above from replacing the choice the
            // caller just bought.
            justBoughtChoice.value = s.choice
            purchasing.value = false
        }
    }

    /** Next loadRequest = fresh sheet. */
    fun reset() {
        // A null request makes uiState null. loadRequest resets the selected choice when it runs.
        pendingRequest.value = null
        purchasing.value = false
        justBoughtChoice.value = null
    }

}
