package com.velnoro.payments.ui.shell.membership

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide state of the contribution sheet: whether it is shown and whether it is busy.
 */
object ContributionSheetState {
    private val visible = MutableStateFlow(false)
    val visibleFlow: StateFlow<Boolean> = visible.asStateFlow()
    private val busy = MutableStateFlow(false)
    val busyFlow: StateFlow<Boolean> = busy.asStateFlow()

    /**
     * Shows the sheet but leaves its busy flag as it was.
     */
    fun show() { visible.value = true }
    /**
     * Shows before setting busy, so busy is never set while the sheet is hidden.
     */
    fun showBusy() { show(); busy.value = true }
    /**
     * Clears busy before hiding, so no observer sees a hidden sheet that is still busy.
     */
    fun hide() { busy.value = false; visible.value = false }
}
