package com.velnoro.mobile.ui.shell.host

/**
 * Gate that a sheet consults before allowing itself to be dismissed.
 */
interface SheetDismissGate {
    /**
     * Synchronous check whether the sheet can be dismissed right away.
     */
    fun canDismiss(): Boolean

    /**
     * Suspending check, consulted when [canDismiss] returns `false`.
     */
    suspend fun awaitDismiss(): Boolean
}
