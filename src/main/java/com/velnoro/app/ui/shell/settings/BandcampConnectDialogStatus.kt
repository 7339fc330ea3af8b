/*
 * Holds a connect dialog's state for two connections, full access and profile, each with its own
 * error text and connected flag.
 */
package com.velnoro.app.ui.shell.settings

internal data class BandcampConnectDialogStatus(
    val isImporting: Boolean = false,
    val fullAccessError: String? = null,
    val profileError: String? = null,
    val fullAccessConnected: Boolean = false,
    val profileConnected: Boolean = false,
    val fullAccessSupported: Boolean = true,
) {
    /**
     * These getters only return the matching constructor property.
     */
    val isFullAccessSupported: Boolean get() = fullAccessSupported
    val isFullAccessConnected: Boolean get() = fullAccessConnected
    val isProfileConnected: Boolean get() = profileConnected
}
