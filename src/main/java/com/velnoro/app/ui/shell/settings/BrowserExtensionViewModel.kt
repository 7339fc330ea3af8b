package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.platform.browserextension.BrowserExtensionClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The "Connect a browser" slice: the device list, the connect flow, and the
 * code-approve flow. State and intent only; the screen binds the widgets.
 *
 * After a connect link is opened or a code is approved, the device list is re-read
 * once after [pollIntervalMs], so a newly linked browser shows up in the list.
 *
 * @param openUrl opens a link in the system browser.
 * @param scope the scope the slice's work runs in.
 * @param pollIntervalMs how long to wait before re-reading the device list after a
 *   connect or an approved code.
 */
class BrowserExtensionViewModel internal constructor(
    private val browserExtension: BrowserExtensionClient,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope,
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
) {

    /**
     * Every change goes through update with copy, so fields not named in a step keep their values.
     */
    private val mutableState = MutableStateFlow(BrowserExtensionUiState())

    /** The slice's view state. */
    val state: StateFlow<BrowserExtensionUiState> = mutableState.asStateFlow()

    private var pollJob: Job? = null

    /** Re-read the device list. */
    fun refreshDevices() {
        scope.launch { loadDevices() }
    }

    /**
     * Start a connect: fetch a connect link, open it in the browser, then re-read the
     * device list after a delay. Ignored while a connect is already starting.
     */
    fun startConnect() {
        // The flag is checked and set before the launch, so a second tap in the same frame finds
        // connecting already true and returns.
        if (mutableState.value.connecting) return
        mutableState.update { it.copy(connecting = true, notice = null) }
        scope.launch {
            // A thrown error and a null link both land in the failure branch, and connecting is
            // cleared there so the button works again.
            val url = runCatching { browserExtension.createConnectUrl() }.getOrNull()
            if (url == null) {
                mutableState.update { it.copy(
                    connecting = false,
                    notice = BrowserExtensionNotice(
                        text = "Couldn't start connecting. Check your connection and try again.",
                        isError = true,
                    ),
                ) }
                return@launch
            }
            // The link opens before the notice changes, so the notice only claims the browser step
            // once a link exists.
            openUrl(url)
            mutableState.update { it.copy(
                connecting = false,
                notice = BrowserExtensionNotice(
                    text = "Finish in your browser: Tangle asks there before it signs in.",
                    isError = false,
                ),
            ) }
            restartPolling()
        }
    }

    /** The code box changed. At most [MAX_CODE_LENGTH] characters are kept. */
    fun onCodeChanged(value: String) {
        // A pasted code longer than sixteen characters is cut to its first sixteen, not refused.
        mutableState.update { it.copy(code = value.take(MAX_CODE_LENGTH)) }
    }

    /**
     * Approve the code the user typed. Ignored when the code is blank or an approval
     * is already running.
     *
     * On success the code box clears and the device list is re-read after a delay.
     */
    fun submitCode() {
        val code = mutableState.value.code.trim()
        // The approving flag blocks a second approval while one is running; a code of only spaces
        // trims to empty and is never sent.
        if (code.isEmpty() || mutableState.value.approving) return
        mutableState.update { it.copy(approving = true, notice = null) }
        scope.launch {
            // runCatching turns a thrown error into null, so null means the check itself failed,
            // while false means the server turned the code down.
            when (runCatching { browserExtension.approveCode(code) }.getOrNull()) {
                true -> {
                    mutableState.update { it.copy(
                        code = "",
                        approving = false,
                        notice = BrowserExtensionNotice(
                            text = "Connected. The browser signs in within a few seconds.",
                            isError = false,
                        ),
                    ) }
                    restartPolling()
                }
                false -> mutableState.update { it.copy(
                    approving = false,
                    notice = BrowserExtensionNotice(
                        text = "That code didn't work. It may have expired: get a new one in the browser.",
                        isError = true,
                    ),
                ) }
                null -> mutableState.update { it.copy(
                    approving = false,
                    notice = BrowserExtensionNotice(
                        text = "Couldn't check the code. Check your connection and try again.",
                        isError = true,
                    ),
                ) }
            }
        }
    }

    /**
     * Read the device list once.
     *
     * A failed read keeps the previous list and sets `loadFailed`, so the section can
     * tell a failed read apart from an empty list.
     */
    private suspend fun loadDevices() {
        // On failure the old browsers list stays in place, only loadFailed flips, and the early
        // return skips the update below.
        val devices = runCatching { browserExtension.listDevices() }.getOrElse {
            mutableState.update { it.copy(loadFailed = true) }
            return
        }
        mutableState.update { it.copy(
            browsers = devices.map { device ->
                ConnectedBrowser(
                    deviceId = device.deviceId,
                    name = device.name?.takeIf { name -> name.isNotBlank() }
                        ?: "Tangle for your browser",
                )
            },
            loadFailed = false,
        ) }
    }

    /**
     * Re-read the device list once after [pollIntervalMs], cancelling any re-read
     * still pending from an earlier call.
     */
    private fun restartPolling() {
        // Only the latest connect or approval keeps a pending re-read; two quick approvals give
        // one re-read, five seconds after the second with the default interval.
        pollJob?.cancel()
        pollJob = scope.launch {
            delay(pollIntervalMs)
            loadDevices()
        }
    }

    private companion object {
        /** Default wait before re-reading the device list. */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 5_000L

        /** Longest code the code box keeps. */
        const val MAX_CODE_LENGTH = 16
    }
}
