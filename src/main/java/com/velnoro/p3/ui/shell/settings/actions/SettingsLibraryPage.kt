/*
 * Renders the library settings page as a column of sections. What each section shows comes from
 * the caller's parameters, and each user choice goes back out through a callback, so the page
 * keeps no copy of the settings. Sync review and library display always appear. The live sync,
 * cloud library, streaming sign-in and updates sections appear only when their inputs allow. The
 * only local state supports an optional scroll: the cloud library section marks itself as placed,
 * and an effect then brings it into view and calls onCloudScrolled so the caller can clear its
 * request.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.domain.playback.browsersession.SessionUiModel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.settings.LiveSyncSettingsUiState
import com.velnoro.app.ui.shell.settings.SettingsLiveSyncActions
import com.velnoro.p3.ui.shell.settings.SettingsLiveSyncSection

/**
 * Only the scroll bookkeeping is held here. The caller must pass the new value back in after each
 * callback, or the control will not move. With the defaults, the cloud library, streaming sign-in
 * and updates sections stay hidden.
 */
@Composable
fun SettingsLibraryPage(
    reviewEverySync: Boolean,
    onReviewEverySyncChange: (Boolean) -> Unit,
    showGroups: Boolean = true,
    onShowGroupsChange: (Boolean) -> Unit = {},
    showHiddenTracks: Boolean = true,
    onShowHiddenTracksChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    showCloudLibrary: Boolean = false,
    artworkAvailable: Boolean = false,
    cloudSyncEnabled: Boolean = false,
    supporterSignedIn: Boolean = false,
    onCloudSyncChange: (Boolean) -> Unit = {},
    onLogin: () -> Unit = {},
    showArtworkOption: Boolean = false,
    artworkBackup: Boolean = true,
    onArtworkBackupChange: (Boolean) -> Unit = {},
    liveSyncState: LiveSyncSettingsUiState = LiveSyncSettingsUiState(),
    liveSyncActions: SettingsLiveSyncActions? = null,
    updatesAutoDownload: Boolean? = null,
    onAutoUpdateChange: (Boolean) -> Unit = {},
    browserSession: SessionUiModel? = null,
    browserSessionActive: Boolean = false,
    onBrowserSessionImport: () -> Unit = {},
    scrollToCloud: Boolean = false,
    onCloudScrolled: () -> Unit = {},
) {
    // Bound to the cloud library section through its modifier, so bringIntoView scrolls the
    // scrollable ancestors until that section is visible.
    val backupBringInto = remember { BringIntoViewRequester() }
    // Set to true by onPlaced when the cloud section is laid out, and never reset here. Because it
    // is an effect key, that first placement restarts the effect.
    val cloudMountedLatest = remember { mutableStateOf(false) }
    // When requested, waits until the cloud library section has been placed, scrolls it into view
    // and then reports that the scroll is done.
    LaunchedEffect(scrollToCloud, showCloudLibrary, cloudMountedLatest.value) {
        // The effect restarts whenever any key changes. Without a pending request it returns at
        // once, so onCloudScrolled is called only for a requested scroll.
        if (!scrollToCloud) return@LaunchedEffect
        if (showCloudLibrary) {
            // Before the section has been placed there is nothing to scroll to. The effect stops
            // here and runs again once onPlaced flips the flag.
            if (!cloudMountedLatest.value) return@LaunchedEffect
            // This call suspends, and onCloudScrolled runs only after it returns. If a key changes
            // during the scroll, this run is cancelled and skips the callback.
            backupBringInto.bringIntoView()
        }
        // This line is also reached when showCloudLibrary is false. A request for a hidden section
        // is acknowledged without scrolling instead of staying pending.
        onCloudScrolled()
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleSection(title = "Sync review", showDivider = false) {
            TangleInputGroup {
                // Both radios read one Boolean, and each sends a fixed value. For example, with
                // reviewEverySync true the first option is checked, tapping the second sends
                // false, and tapping the first again sends true a second time.
                TangleInputOption(
                    type = TangleInputOptionType.Radio,
                    label = "Review every sync",
                    checked = reviewEverySync,
                    onChange = { onReviewEverySyncChange(true) },
                    description = "See every change before it’s applied.",
                    testTag = "ui-shell:settings:library:review-every-sync",
                )
                TangleInputOption(
                    type = TangleInputOptionType.Radio,
                    label = "Only review conflicts",
                    checked = !reviewEverySync,
                    onChange = { onReviewEverySyncChange(false) },
                    description = "Tangle syncs automatically and only asks for your input when something needs a decision.",
                    testTag = "ui-shell:settings:library:review-conflicts-only",
                )
            }
        }
        TangleSection(title = "Library display", showDivider = true) {
            TangleInputGroup {
                // This pair works like the sync review pair: showGroups true checks this option,
                // and each radio reports its own fixed value.
                TangleInputOption(
                    type = TangleInputOptionType.Radio,
                    label = "Show groups and nested items",
                    checked = showGroups,
                    onChange = { onShowGroupsChange(true) },
                    description = "Keep groups visible and show their playlists and tags in their original hierarchy.",
                )
                TangleInputOption(
                    type = TangleInputOptionType.Radio,
                    label = "Show items without groups",
                    checked = !showGroups,
                    onChange = { onShowGroupsChange(false) },
                    description = "Hide groups and show their playlists and tags directly under each source.",
                )
            }
            TangleInputGroup {
                // The label depends on the shell chrome read from the composition local. Compact
                // chrome says "Library" and any other chrome says "sidebar". The new checked value
                // is passed straight to the callback.
                TangleInputOption(
                    type = TangleInputOptionType.Switch,
                    label = if (LocalShellChrome.current == ShellChrome.Compact) "Show Hidden tracks in Library" else "Show hidden tracks in sidebar",
                    checked = showHiddenTracks,
                    onChange = onShowHiddenTracksChange,
                    testTag = "ui-shell:settings:library:hidden-tracks-sidebar-switch",
                )
            }
        }
        // Both conditions must hold. A visible state with null actions renders nothing.
        if (liveSyncState.visible && liveSyncActions != null) {
            SettingsLiveSyncSection(
                uiState = liveSyncState,
                actions = liveSyncActions,
            )
        }
        if (showCloudLibrary) {
            // onPlaced feeds the effect's placement key, and bringIntoViewRequester ties this
            // section to backupBringInto. Both are needed for a requested scroll to finish.
            TangleSection(
                title = "Cloud library",
                modifier = Modifier
                    .onPlaced { cloudMountedLatest.value = true }
                    .bringIntoViewRequester(backupBringInto)
                    .testTag("ui-shell:settings:library:backup-section"),
                showDivider = true,
            ) {
                // The description and enabled use the same test as the else branch in onChange:
                // sync already enabled or a supporter signed in.
                TangleInputGroup {
                    // The switch shows as on whenever sync is enabled.
                    TangleInputOption(
                        type = TangleInputOptionType.Switch,
                        label = "Cloud library",
                        checked = cloudSyncEnabled,
                        onChange = { checked ->
                            // Turning the switch on before cloud sync is available starts the login instead.
                            if (!supporterSignedIn && !cloudSyncEnabled) {
                                // In this state only a change to on does anything, and it goes to
                                // onLogin. A change to off is dropped.
                                if (checked) onLogin()
                            } else {
                                // This is reached when sync is already enabled or when a
                                // supporter is signed in, so this is the normal on/off path.
                                onCloudSyncChange(checked)
                            }
                        },
                        description = if (supporterSignedIn || cloudSyncEnabled) {
                            "Keep your Tangle library up to date across your devices. Sync sources separately to get their latest changes."
                        } else {
                            "Log in with a supporter account to keep your Tangle library up to date across your devices."
                        },
                        enabled = cloudSyncEnabled || supporterSignedIn,
                        testTag = "ui-shell:settings:library:cloud-sync-switch",
                    )
                    // Within the cloud library section, this switch is shown only when
                    // showArtworkOption is true.
                    if (showArtworkOption) {
                        // The switch shows as on only when the preference is on, artwork is
                        // available and sync is enabled. With artworkBackup true but sync off, it
                        // shows off and disabled, and the true preference appears again once sync
                        // is on.
                        TangleInputOption(
                            type = TangleInputOptionType.Switch,
                            label = "Include artwork from files",
                            checked = artworkBackup && artworkAvailable && cloudSyncEnabled,
                            onChange = onArtworkBackupChange,
                            description = "Album art from files on this device shows on your other devices too. The files stay where they are.",
                            enabled = artworkAvailable && cloudSyncEnabled,
                            testTag = "ui-shell:settings:library:artwork-backup-switch",
                        )
                    }
                }
            }
        }
        // Shown only when a browser session is available.
        if (browserSession != null) {
            TangleSection(title = "Streaming sign-in", showDivider = true) {
                // The status text is always shown. The import button below appears only when
                // actionLabel is non-null.
                TangleText(
                    text = browserSession.statusText,
                    style = TangleDesignSystem.typography.body,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                )
                // While browserSessionActive is true, the button is disabled and shows its loading
                // state.
                browserSession.actionLabel?.let { label ->
                    TangleButton(
                        label = label,
                        onClick = onBrowserSessionImport,
                        modifier = Modifier.testTag("ui-shell:settings:library:browser-session-import"),
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                        enabled = !browserSessionActive,
                        loading = browserSessionActive,
                    )
                }
            }
        }
        // Shown only when an automatic-update preference is provided.
        if (updatesAutoDownload != null) {
            TangleSection(title = "Updates", showDivider = true) {
                TangleInputGroup {
                    // Inside the null check, updatesAutoDownload is smart-cast to Boolean, so the
                    // switch shows the supplied preference directly.
                    TangleInputOption(
                        type = TangleInputOptionType.Switch,
                        label = "Download updates automatically",
                        checked = updatesAutoDownload,
                        onChange = onAutoUpdateChange,
                        description = "Tangle still asks before restarting.",
                        testTag = "ui-shell:settings:library:automatic-updates-switch",
                    )
                }
            }
        }
    }
}
