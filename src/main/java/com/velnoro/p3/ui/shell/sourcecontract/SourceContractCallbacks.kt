/*
 * Bundles the lambdas the source contract UI calls. The first three must always be passed in,
 * while the cancel, Subsonic connect and iTunes export handlers fall back to companion functions
 * that do nothing.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.runtime.Immutable

@Immutable
data class SourceContractCallbacks(
    val onSourceAction: () -> Unit,
    val onBandcampUsernameChange: (String) -> Unit,
    val onChangeRekordboxLocation: () -> Unit,
    val onCancelOAuth: () -> Unit = ::noopCancelOAuth,
    val onConnectBandcampSubsonic: (String, String) -> Unit = ::noopConnectSubsonic,
    val onChooseITunesExport: () -> Unit = ::noopChooseITunesExport,
) {
    private companion object {
        fun noopCancelOAuth(): Unit = Unit

        /**
         * The parameters exist only to match the (String, String) signature, and the suppressions
         * silence the unused-parameter warnings.
         */
        fun noopConnectSubsonic(
            @Suppress("UNUSED_PARAMETER") username: String,
            @Suppress("UNUSED_PARAMETER") password: String,
        ): Unit = Unit

        fun noopChooseITunesExport(): Unit = Unit
    }
}
