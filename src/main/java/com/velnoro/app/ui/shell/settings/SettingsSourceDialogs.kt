/*
 * Lets settings source pages ask for a disconnect dialog or a remove-imported-data dialog without
 * owning either one. A provider keeps the pending requests as Compose state, publishes setter
 * callbacks through a composition local, and composes whichever dialog is pending after its
 * content. Confirming a dialog clears its request before running that request's own callback. The
 * provider also keeps dismiss callbacks that nested dialogs register by key, tells its caller
 * whether anything is pending, and hands out one dismisser that closes a single layer per call.
 * Config factories build the dialog texts for sources with or without non-track data.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.hasNonTrackTandleData
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputSize
import com.velnoro.p3.ui.designsystem.components.TangleText

val LocalSourceDialogRequests = staticCompositionLocalOf<SettingsSourceDisconnectCallbacks> {
    // Reading the local's current value with no provider above it throws an IllegalStateException
    // from error().
    error("Settings source dialogs are only available inside SettingsDialogHost.")
}

/** What a source page asks of the settings dialog: its disconnect and remove-data dialogs, and a nested dialog's dismiss. */
class SettingsSourceDisconnectCallbacks(
    val showDisconnect: (SettingsSourceDisconnectRequest) -> Unit,
    val showRemoveImportedData: (SettingsSourceRemoveImportedDataRequest) -> Unit,
    val setNestedDialogDismiss: (String, (() -> Unit)?) -> Unit,
) {
    /** Whether a source page's restore or backup dialog is open. */
    val restoreDialogOpen = mutableStateOf(false)
    /**
     * Neither flag is read by the provider. They live as long as the remembered callbacks
     * instance.
     */
    val backupDialogOpen = mutableStateOf(false)
}

/** A disconnect dialog to show, and what to do with the user's choice (true: remove the imported data too). */
class SettingsSourceDisconnectRequest(
    val config: SettingsSourceDisconnectDialogConfig,
    val onConfirm: (Boolean) -> Unit,
)

/** The disconnect dialog's texts, and whether the imported data goes with the source in any case. */
data class SettingsSourceDisconnectDialogConfig(
    val title: String,
    val subtitleChecked: String,
    val subtitleUnchecked: String,
    val checkboxLabel: String,
    val supportingText: String,
    val disconnectLabel: String,
    val disconnectAndRemoveLabel: String,
    val mustClearImportedData: Boolean = false,
) {
    /**
     * None of these factories sets mustClearImportedData, so each of them leaves the checkbox
     * shown.
     */
    companion object {
        fun tracksOnly(sourceName: String) = SettingsSourceDisconnectDialogConfig(
            title = "Disconnect $sourceName",
            subtitleChecked = "Tangle stops syncing $sourceName and removes the tracks it imported from it.",
            subtitleUnchecked = "Tangle stops syncing $sourceName. The tracks it imported stay in your library.",
            checkboxLabel = "Also remove the imported tracks",
            supportingText = "Your $sourceName account is not affected.",
            disconnectLabel = "Disconnect",
            disconnectAndRemoveLabel = "Disconnect and remove",
        )

        /**
         * Only the two subtitles and the checkbox label change. The title, supporting text and
         * button labels stay as tracksOnly builds them.
         */
        fun withNonTrackData(sourceName: String) = tracksOnly(sourceName).copy(
            subtitleChecked = "Tangle stops syncing $sourceName and removes the tracks, playlists and tags it imported from it.",
            subtitleUnchecked = "Tangle stops syncing $sourceName. The tracks, playlists and tags it imported stay in your library.",
            checkboxLabel = "Also remove the imported tracks, playlists and tags",
        )

        /**
         * For example, the title comes out as "Disconnect this source".
         */
        fun default() = withNonTrackData("this source")

        /** A Spotify CSV import is one file: detaching it may also delete what it imported. */
        fun forSpotifyCsvImport(name: String) = withNonTrackData(name).copy(
            title = "Remove $name",
            disconnectLabel = "Remove import",
            disconnectAndRemoveLabel = "Remove import and data",
        )
    }
}

/**
 * Holds at most one disconnect request and one remove-data request at a time. Calling
 * showDisconnect again replaces the stored request without calling the earlier request's
 * onConfirm.
 */
@Composable
fun SettingsSourceDialogRequestsProvider(
    onHasPendingDialogChange: (Boolean) -> Unit = {},
    onDismissRequestAvailable: ((() -> Unit) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    var disconnectRequest by remember {
        mutableStateOf<SettingsSourceDisconnectRequest?>(null)
    }
    var removeDataRequest by remember {
        mutableStateOf<SettingsSourceRemoveImportedDataRequest?>(null)
    }
    // Dismiss callbacks registered by nested dialogs, keyed by the caller's key.
    val pendingRequests = remember { mutableStateMapOf<String, () -> Unit>() }

    // Tells the caller whether any dialog is currently pending.
    val hasPending =
        disconnectRequest != null ||
            removeDataRequest != null ||
            pendingRequests.isNotEmpty()
    // Keyed on the Boolean, so the effect reruns only when pending flips. It also runs once with
    // false on first composition.
    LaunchedEffect(hasPending) { onHasPendingDialogChange(hasPending) }

    // Dismisses a nested dialog first, otherwise this host's own dialogs in order.
    val dismissPending = remember<() -> Unit> {
        ({
            // Which nested entry counts as first follows the map's iteration order. Only one
            // dismiss runs per call, so repeated calls peel one layer at a time.
            val nestedDismiss = pendingRequests.values.firstOrNull()
            when {
                nestedDismiss != null -> nestedDismiss()
                disconnectRequest != null -> disconnectRequest = null
                removeDataRequest != null -> removeDataRequest = null
            }
        })
    }
    // Runs once per entry into composition. Because dismissPending is remembered, the caller keeps
    // a dismisser that stays valid.
    LaunchedEffect(Unit) {
        onDismissRequestAvailable?.invoke(dismissPending)
    }

    // Remembered once so the static local's value never changes. A new instance would invalidate
    // all of the content below the provider.
    val callbacks = remember {
        SettingsSourceDisconnectCallbacks(
            showDisconnect = { disconnectRequest = it },
            showRemoveImportedData = { removeDataRequest = it },
            setNestedDialogDismiss = { key, dismiss ->
                if (dismiss == null) {
                    // Passing null unregisters the key, and removing a key that is absent does
                    // nothing. A non-null value for an existing key overwrites the earlier
                    // dismiss.
                    pendingRequests.remove(key)
                } else {
                    pendingRequests[key] = dismiss
                }
            }
        )
    }

    CompositionLocalProvider(LocalSourceDialogRequests provides callbacks) {
        content()
    }

    // The request is cleared before onConfirm runs. If onConfirm shows another request, the new
    // one therefore survives instead of being wiped by a later clear.
    disconnectRequest?.let { request ->
        SettingsSourceDisconnectDialog(
            config = request.config,
            onConfirm = { removeImportedData ->
                disconnectRequest = null
                request.onConfirm(removeImportedData)
            },
            onDismiss = {
                disconnectRequest = null
            }
        )
    }

    // This uses the same clear-then-callback order as the disconnect dialog. Both confirm and
    // dismiss leave no request behind.
    removeDataRequest?.let { request ->
        SettingsSourceRemoveImportedDataDialog(
            sourceName = request.sourceName,
            accountNoun = request.accountNoun,
            onConfirm = {
                removeDataRequest = null
                request.onConfirm()
            },
            onDismiss = {
                removeDataRequest = null
            }
        )
    }
}

/**
 * Picks the fuller texts when the source type reports non-track data, and the tracks-only texts
 * otherwise.
 */
internal fun forSourceType(
    sourceType: SourceType,
    sourceName: String
): SettingsSourceDisconnectDialogConfig {
    val hasNonTrackData = sourceType.hasNonTrackTandleData()
    return if (hasNonTrackData) {
        SettingsSourceDisconnectDialogConfig.withNonTrackData(sourceName)
    } else {
        SettingsSourceDisconnectDialogConfig.tracksOnly(sourceName)
    }
}

/**
 * Exactly one of the two lambdas runs. disconnect runs only when hasImportedData and
 * callbackPresent are both true; any other combination, such as true and false, runs callback.
 */
internal fun runDialogSourceAction(
    hasImportedData: Boolean,
    callbackPresent: Boolean,
    callback: () -> Unit,
    disconnect: () -> Unit
) {
    // The data goes only where the source can clear it and the user asked for it.
    when {
        !hasImportedData || !callbackPresent -> callback()
        else -> disconnect()
    }
}

/**
 * The checkbox state is remembered by position. It starts unchecked when the dialog enters
 * composition, and it carries over if the provider swaps in a new request while the dialog stays
 * shown.
 */
@Composable
fun SettingsSourceDisconnectDialog(
    config: SettingsSourceDisconnectDialogConfig,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    var removeImportedData by remember { mutableStateOf(false) }
    // mustClearImportedData overrides the checkbox. With must true and the box unchecked, the
    // dialog shows subtitleChecked and "Disconnect and remove", and it confirms with true.
    val removeImportedDataForConfirm =
        config.mustClearImportedData || removeImportedData
    TangleDialog(
        header = TangleDialogHeader(
            title = config.title,
            subtitle = if (removeImportedDataForConfirm) {
                config.subtitleChecked
            } else {
                config.subtitleUnchecked
            }
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("settings:source-disconnect-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = if (config.mustClearImportedData) {
            // When clearing is forced there is no choice to offer, so the body is left out (body
            // null below) and bodyMode matches that.
            TangleDialogBodyMode.None
        } else {
            TangleDialogBodyMode.Inset
        },
        footer = TangleDialogFooter(
            primaryLabel = if (removeImportedDataForConfirm) {
                config.disconnectAndRemoveLabel
            } else {
                config.disconnectLabel
            },
            onPrimary = { onConfirm(removeImportedDataForConfirm) },
            primaryDestructive = true,
            primaryModifier = Modifier.testTag("settings:source-disconnect-dialog:confirm"),
            dismissLabel = "Cancel",
            onDismiss = onDismiss
        ),
        body = if (config.mustClearImportedData) {
            null
        } else {
            @Composable {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.contentGap)
                ) {
                    TangleInputGroup {
                        TangleInputOption(
                            type = TangleInputOptionType.Checkbox,
                            label = config.checkboxLabel,
                            checked = removeImportedData,
                            onChange = { removeImportedData = it },
                            size = TangleInputSize.Small,
                        )
                    }

                    // The caption sits under the checkbox and appears only when the checkbox does.
                    TangleText(
                        text = config.supportingText,
                        style = TangleDesignSystem.typography.caption,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6
                    )
                }
            }
        }
    )
}

/**
 * Has no state of its own. Confirm and dismiss are passed straight through, and the provider
 * clears its request in both. With the default noun the subtitle ends "your <source> account."
 */
@Composable
fun SettingsSourceRemoveImportedDataDialog(
    sourceName: String,
    accountNoun: String = "account",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    TangleDialog(
        header = TangleDialogHeader(
            title = "Remove imported data",
            subtitle = "This will permanently remove all $sourceName tracks, playlists and tags imported into Tangle. This won\u2019t affect your $sourceName $accountNoun."
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = "Remove data",
            onPrimary = onConfirm,
            primaryDestructive = true,
            primaryLeadingIcon = AppIcons.trash,
            dismissLabel = "Cancel",
            onDismiss = onDismiss
        )
    )
}
