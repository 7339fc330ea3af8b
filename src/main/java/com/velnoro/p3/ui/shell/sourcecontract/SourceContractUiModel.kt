/*
 * Describes one source's contract screen state as a single value: heading overrides, action
 * visibility and enablement, per-source inputs and errors, and OAuth browser waiting.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.runtime.Immutable

@Immutable
data class SourceContractUiModel(
    val source: SourceContractSource,
    val headingPrefix: String? = null,
    val headingSourceName: String? = null,
    val actionLabel: String? = null,
    val showAction: Boolean = true,
    val bandcampUsername: String = "",
    val bandcampErrorText: String? = null,
    val bandcampActionLoading: Boolean = false,
    val rekordboxLibraryPath: String = "",
    val rekordboxErrorText: String? = null,
    val rekordboxChangeLocationEnabled: Boolean = true,
    val sourceActionEnabled: Boolean = true,
    val oauthWaitingForBrowser: Boolean = false,
    val oauthWaitingLabel: String? = null,
    val showCapabilities: Boolean = true,
    val bandcampSubsonic: BandcampSubsonicUiModel? = null,
    val bandcampProfileConnectedUsername: String? = null,
    val actionDone: Boolean = false,
    val connectSurface: SourceConnectSurface = SourceConnectSurface.Browser,
    val itunesExport: ITunesExportUiModel? = null,
)
