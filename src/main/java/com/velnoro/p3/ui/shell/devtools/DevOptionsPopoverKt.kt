/*
 * Renders the developer options popover: feature-flag sections grouped by release channel, then
 * tool sections, then an optional server environment picker. DevOptionsPopover filters and groups
 * the DevOptionsFlag entries and passes each group to DevOptionsFlagSectionGroup. That function
 * turns every flag into a DevOptionsSwitch through devOptionsFlagBinding. Bindings read StateFlows
 * with collectAsState, so rows recompose when a flow emits. Toggles write to FeatureOverrides,
 * ShellFlagStore or PreferencesRepository, and the new state comes back through those flows or,
 * for DEBUG_FLAVOR, through the isDebugFlavor parameter.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sound.SoundSimilarityAnalyzer
import com.velnoro.p3.domain.sync.repair.CombinedListRepairViewModel
import com.velnoro.p3.domain.sync.live.LiveSyncMappers
import com.velnoro.p3.ui.jank.StressViewModel
import com.velnoro.p3.ui.shell.ShellFlagStore
import com.velnoro.p3.ui.shell.about.currentSettingsPlatform
import com.velnoro.p3.ui.shell.about.isWebPlatform
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.components.TanglePopoverDivider
import com.velnoro.p3.ui.designsystem.components.TanglePopoverRadioItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSwitchItem
import com.velnoro.p3.platform.features.DevOptionsFlag
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.features.FeatureOverrides
import com.velnoro.p3.platform.features.FlagGroup
import com.velnoro.p3.platform.features.FlagListFilter
import com.velnoro.p3.platform.features.ReleaseChannel
import com.velnoro.p3.platform.mock.MockPlatformRepository
import com.velnoro.p3.platform.tangle.ServerEnvironment
import com.velnoro.p3.platform.tangle.ServerEnvironmentSource
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Lays out the popover top to bottom: the flag groups in the order FlagListFilter returns them,
 * with a placeholder inserted when no Release group exists. Then come the mock platforms section
 * if enabled, the UI perf and list repair sections, the sound similarity section when an analyzer
 * is supplied, and the environment radios when switching is allowed.
 */
@Composable
internal fun DevOptionsPopover(
    featureFlags: FeatureFlags,
    featureOverrides: FeatureOverrides,
    shellFlagStore: ShellFlagStore,
    serverEnvironmentSource: ServerEnvironmentSource,
    repository: PreferencesRepository,
    mockPlatformRepository: MockPlatformRepository,
    stressViewModel: StressViewModel,
    combinedListRepairViewModel: CombinedListRepairViewModel,
    soundSimilarityAnalyzer: SoundSimilarityAnalyzer?,
    isDebugFlavor: Boolean,
    onFlagChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composition, so an environment switch launched from a click is
    // cancelled if the popover leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // Collected once here so each environment radio compares against the same current value.
    val currentEnvironment by serverEnvironmentSource.environment
        .collectAsState()
    val onWeb = currentSettingsPlatform().isWebPlatform()
    // DEBUG_FLAVOR is dropped unless the platform is web; every other entry is kept and handed to
    // grouping.
    val flags =
        DevOptionsFlag.entries
            .filterNot { flag -> flag == DevOptionsFlag.DEBUG_FLAVOR && !onWeb }
    val groups = FlagListFilter.groupByChannel(flags)

    TanglePopoverSurface(
        modifier = modifier,
        testTag = "ui-shell:dev-options:popover",
    ) {
        val hasNextRelease = groups
            .any { g -> g.channel is ReleaseChannel.Release }
        // Without any release-channel group, a placeholder "Next release" section
        // goes before the first non-developer group.
        val nextReleaseAt = if (hasNextRelease) {
            -1
        } else {
            // indexOfFirst gives -1 when the list is empty or every group is Developer, so no
            // placeholder is drawn. Example: groups [Developer, Beta, Released] give 1, so the
            // placeholder goes just before Beta.
            groups.indexOfFirst { it.channel != ReleaseChannel.Developer }
        }
        // The index -1 never equals i, so the placeholder appears at most once.
        groups.forEachIndexed { i, group ->
            if (i == nextReleaseAt) {
                NoReleaseFlagsSection()
            }
            DevOptionsFlagSectionGroup(
                group = group,
                featureFlags = featureFlags,
                featureOverrides = featureOverrides,
                shellFlagStore = shellFlagStore,
                repository = repository,
                isDebugFlavor = isDebugFlavor,
                onFlagChanged = onFlagChanged,
            )
        }

        // When the mock repository is disabled, both its divider and its section are omitted.
        if (mockPlatformRepository.isEnabled) {
            TanglePopoverDivider()
            MockPlatformsDevSection(
                repository = mockPlatformRepository,
            )
        }

        // The perf and list repair sections are always shown, each preceded by its own divider.
        TanglePopoverDivider()

        UiPerfDevSection(viewModel = stressViewModel)

        TanglePopoverDivider()

        CombinedListRepairDevSection(viewModel = combinedListRepairViewModel)

        // The null check smart-casts the nullable analyzer, so the section is passed a non-null
        // value.
        when {
            soundSimilarityAnalyzer != null -> {
                TanglePopoverDivider()
                SoundSimilarityDevSection(soundSimilarity = soundSimilarityAnalyzer)
            }
        }

        // When switching is not allowed, neither the divider nor the section is drawn. Otherwise
        // there is one radio per ServerEnvironment entry, checked when it equals the collected
        // current environment.
        if (serverEnvironmentSource.isEnvironmentSwitchable) {
            TanglePopoverDivider()
            TanglePopoverSection(title = "Server environment") {
                for (environment in ServerEnvironment.entries) {
                    TanglePopoverRadioItem(
                        label = environment.label,
                        checked = currentEnvironment == environment,
                        onSelect = {
                            scope.launch { serverEnvironmentSource.switchTo(environment) }
                        },
                        secondary = environment.description,
                    )
                }
            }
        }
    }
}

/**
 * Static placeholder with no state, used only when no release-channel group exists.
 */
@Composable
private fun NoReleaseFlagsSection() {
    TanglePopoverSection(title = "Feature flags · Next release") {
        BasicText(text = "No flags are scheduled for the next release.")
    }
}

/**
 * Builds every binding before drawing anything, so the group-wide "All … flags" row can be
 * computed from the whole set. Each row shows the flag's description in a tooltip. A checked
 * LIVE_SYNC_EVERYWHERE row is followed by its per-platform rows.
 */
@androidx.compose.runtime.Composable
private fun DevOptionsFlagSectionGroup(
    group: FlagGroup,
    featureFlags: FeatureFlags,
    featureOverrides: FeatureOverrides,
    shellFlagStore: ShellFlagStore,
    repository: PreferencesRepository,
    isDebugFlavor: Boolean,
    onFlagChanged: (Boolean) -> Unit,
) {
    // key(flag) ties each binding's collected state to the flag itself rather than to its position
    // in the group.
    val bindings = group.flags.map { flag ->
        key(flag) {
            devOptionsFlagBinding(
                flag = flag,
                featureFlags = featureFlags,
                featureOverrides = featureOverrides,
                shellFlagStore = shellFlagStore,
                repository = repository,
                isDebugFlavor = isDebugFlavor,
                onFlagChanged = onFlagChanged,
            )
        }
    }
    // Locked always-on rows are left out of the aggregate, so they never make the "All" row look
    // off and are never toggled by it.
    val switchable = bindings.filter { it.switchable }
    // all() on an empty list is true, but the "All" row is hidden in that case.
    val allOn = switchable.all { it.checked }
    val versionedLabel = channelLabel(group.channel)
    val isDeveloper = group.channel == ReleaseChannel.Developer
    // Developer-channel flags get a bare section label (no "Feature flags ·"
    // prefix) and no "All Developer" sub-row.
    val sectionTitle = if (isDeveloper) versionedLabel else "Feature flags · $versionedLabel"
    TanglePopoverSection(title = sectionTitle) {
        if (!isDeveloper && switchable.isNotEmpty()) {
            // The toggle sets every switchable flag to !allOn. Example: three switchable flags
            // with two on give allOn false, so all three are set true. A second click with all
            // three on sets them all false.
            SwitchFlagRow(
                label = "All $versionedLabel flags",
                checked = allOn,
                onToggle = { switchable.forEach { it.onChange(!allOn) } },
            )
            TanglePopoverDivider()
        }
        bindings.forEach { binding ->
            key(binding.flag) {
                // The flag description becomes the tooltip text, wrapped to at most four lines.
                val disabledReason = binding.flag.description
                TangleTooltipArea(
                    tooltip = {
                        TangleTooltip(
                            text = disabledReason,
                            maxLines = 4,
                            softWrap = true,
                        )
                    },
                ) {
                    // The toggle writes the inverse of the checked value captured at this
                    // composition. A locked row is drawn disabled.
                    SwitchFlagRow(
                        label = binding.flag.label,
                        checked = binding.checked,
                        onToggle = { binding.onChange(!binding.checked) },
                        testTag = binding.testTag,
                        switchable = binding.switchable,
                    )
                }
                if (binding.flag == DevOptionsFlag.LIVE_SYNC_EVERYWHERE && binding.checked) {
                    // Live Sync Everywhere per-platform sub-rows, nested beneath the
                    // top-level flag row; only shown when the master flag is on.
                    for (platform in LiveSyncMappers.platformKeys) {
                        // Each platform row collects its own flow, so the rows toggle
                        // independently of one another and of the master flag.
                        LiveSyncPlatformFlagRow(
                            platform = platform,
                            featureFlags = featureFlags,
                            featureOverrides = featureOverrides,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the text used both for the section title and for the "All … flags" row. A Release channel
 * includes its version, so a version of 4 gives "Release 4".
 */
private fun channelLabel(channel: ReleaseChannel): String = when (channel) {
    ReleaseChannel.Developer -> "Developer"
    is ReleaseChannel.Release -> "Release ${channel.version}"
    ReleaseChannel.Beta -> "Beta"
    ReleaseChannel.Released -> "Released"
    ReleaseChannel.Demo -> "Demo"
}

/**
 * Maps each flag to its state source and write action. Because the when is an expression over an
 * enum, adding a DevOptionsFlag entry does not compile until a branch is added here. The function
 * is composable because some branches collect flows. Callers wrap it in key(flag) so that state
 * stays with its flag.
 */
@Composable
private fun devOptionsFlagBinding(
    flag: DevOptionsFlag,
    featureFlags: FeatureFlags,
    featureOverrides: FeatureOverrides,
    shellFlagStore: ShellFlagStore,
    repository: PreferencesRepository,
    isDebugFlavor: Boolean,
    onFlagChanged: (Boolean) -> Unit,
): DevOptionsSwitch = when (flag) {
    DevOptionsFlag.DESIGN_SYSTEM -> {
        // Reads the design-system flag from ShellFlagStore, and writes go back through setEnabled.
        val enabled by shellFlagStore.getFlag().collectAsState()
        DevOptionsSwitch(
            flag = flag,
            checked = enabled,
            onChange = shellFlagStore::setEnabled,
            testTag = "debug:flag:design-system",
        )
    }
    // The checked value comes from the isDebugFlavor parameter, not a flow. The row updates only
    // once the caller, told through onFlagChanged, passes a new value after the preference is
    // stored.
    DevOptionsFlag.DEBUG_FLAVOR -> DevOptionsSwitch(
        flag = flag,
        checked = isDebugFlavor,
        onChange = { enabled ->
            repository.setDebugFlavor(enabled)
            onFlagChanged(enabled)
        },
    )
    // Most flags use this pattern: the checked state is the effective value exposed by
    // FeatureFlags, and a toggle records an override in FeatureOverrides.
    DevOptionsFlag.SPOTIFY ->
        overrideBinding(flag, featureFlags.spotifyEnabled, featureOverrides::setSpotifyOverride)
    DevOptionsFlag.TANGLE_ACCOUNT ->
        overrideBinding(flag, featureFlags.tangleAccountEnabled, featureOverrides::setTangleAccountOverride)
    DevOptionsFlag.INBOX ->
        overrideBinding(flag, featureFlags.inboxEnabled, featureOverrides::setInboxOverride)
    DevOptionsFlag.INBOX_FEDIVERSE ->
        overrideBinding(flag, featureFlags.inboxFediverseEnabled, featureOverrides::setInboxFediverseOverride)
    DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION ->
        overrideBinding(
            flag,
            featureFlags.bandcampSubsonicCollectionEnabled,
            featureOverrides::setBandcampSubsonicCollectionOverride,
        )
    DevOptionsFlag.SHIPPED_BASELINE -> alwaysOnBinding(flag)
    DevOptionsFlag.CONTENT_CAPTURE ->
        overrideBinding(flag, featureFlags.contentCaptureEnabled, featureOverrides::setContentCaptureOverride)
    DevOptionsFlag.SHARED_PLAYLISTS ->
        overrideBinding(flag, featureFlags.sharedPlaylistsEnabled, featureOverrides::setSharedPlaylistsOverride)
    DevOptionsFlag.LOCAL_PERMALINK_SKIP_PARSE ->
        overrideBinding(
            flag,
            featureFlags.localPermalinkSkipParseEnabled,
            featureOverrides::setLocalPermalinkSkipParseOverride,
        )
    DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK ->
        overrideBinding(
            flag,
            featureFlags.youtubeBackgroundPlaybackEnabled,
            featureOverrides::setYoutubeBackgroundPlaybackOverride,
        )
    DevOptionsFlag.COMBINE_TRACK_MATCHING ->
        overrideBinding(
            flag,
            featureFlags.combineTrackMatchingEnabled,
            featureOverrides::setCombineTrackMatchingOverride,
        )
    DevOptionsFlag.GHOST_CHANGES ->
        overrideBinding(flag, featureFlags.ghostChangesEnabled, featureOverrides::setGhostChangesOverride)
    // These shipped flags share the locked binding, which passes only if each one reports
    // alwaysOn.
    DevOptionsFlag.SHIPPED_CORE, DevOptionsFlag.SHIPPED_EXTRAS, DevOptionsFlag.SHIPPED_BEHAVIOR,
    DevOptionsFlag.SHIPPED_DEFAULTS ->
        alwaysOnBinding(flag)
    DevOptionsFlag.DEMO_MOCKS -> alwaysOnBinding(flag)
    DevOptionsFlag.ACCOUNT_VAULT -> alwaysOnBinding(flag)
    DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS ->
        overrideBinding(
            flag,
            featureFlags.bandcampPurchaseDownloadsEnabled,
            featureOverrides::setBandcampPurchaseDownloadsOverride,
        )
    DevOptionsFlag.BROWSER_EXTENSION ->
        overrideBinding(flag, featureFlags.browserExtensionEnabled, featureOverrides::setBrowserExtensionOverride)
    DevOptionsFlag.REKORDBOX_LIVE_WRITE ->
        overrideBinding(
            flag,
            featureFlags.rekordboxLiveWriteEnabled,
            featureOverrides::setRekordboxLiveWriteOverride,
        )
    DevOptionsFlag.LIVE_SYNC_EVERYWHERE ->
        overrideBinding(
            flag,
            featureFlags.liveSyncEverywhereEnabled,
            featureOverrides::setLiveSyncEverywhereOverride,
        )
    DevOptionsFlag.MULTI_DEVICE_HANDOFF ->
        overrideBinding(
            flag,
            featureFlags.multiDeviceHandoffEnabled,
            featureOverrides::setMultiDeviceHandoffOverride,
        )
    DevOptionsFlag.BROWSER_SESSION_IMPORT ->
        overrideBinding(
            flag,
            featureFlags.browserSessionImportEnabled,
            featureOverrides::setBrowserSessionImportOverride,
        )
    DevOptionsFlag.BROWSER_SESSION_ROAMING ->
        overrideBinding(
            flag,
            featureFlags.browserSessionRoamingEnabled,
            featureOverrides::setBrowserSessionRoamingOverride,
        )
    DevOptionsFlag.SOUND_SIMILARITY ->
        overrideBinding(flag, featureFlags.soundSimilarityEnabled, featureOverrides::setSoundSimilarityOverride)
    DevOptionsFlag.AUDIO_FINGERPRINTS ->
        overrideBinding(flag, featureFlags.audioFingerprintsEnabled, featureOverrides::setAudioFingerprintsOverride)
    DevOptionsFlag.STORE_PURCHASE_DEMO ->
        overrideBinding(flag, featureFlags.storePurchaseDemoEnabled, featureOverrides::setStorePurchaseDemoOverride)
    DevOptionsFlag.LABEL_STORE_DEMO ->
        overrideBinding(flag, featureFlags.labelStoreDemoEnabled, featureOverrides::setLabelStoreDemoOverride)
}

// Flags that cannot be switched off are shown checked and locked.
private fun alwaysOnBinding(flag: DevOptionsFlag): DevOptionsSwitch {
    // Throws IllegalStateException during composition if a flag routed here is not alwaysOn, so a
    // mismatch shows up as soon as the popover opens.
    check(flag.alwaysOn) { "$flag can be turned off" }
    return DevOptionsSwitch(
        flag = flag,
        checked = true,
        onChange = { },
        switchable = false,
    )
}

/**
 * checked follows the flow's latest value. onChange only records the override, and the row changes
 * when the flow emits the updated value.
 */
@Composable
private fun overrideBinding(
    flag: DevOptionsFlag,
    flow: StateFlow<Boolean>,
    onChange: (Boolean) -> Unit,
): DevOptionsSwitch {
    val enabled by flow.collectAsState()
    return DevOptionsSwitch(flag = flag, checked = enabled, onChange = onChange)
}

/**
 * One nested row per live-sync platform key. A toggle writes the inverse of the last collected
 * value for that platform.
 */
@Composable
private fun LiveSyncPlatformFlagRow(
    platform: String,
    featureFlags: FeatureFlags,
    featureOverrides: FeatureOverrides,
) {
    val enabled by featureFlags.liveSyncPlatformEnabled(platform).collectAsState()
    SwitchFlagRow(
        label = "Live sync · $platform",
        checked = enabled,
        onToggle = { featureOverrides.setLiveSyncPlatformOverride(platform, !enabled) },
    )
}

/**
 * Single row renderer for all flag switches. switchable maps to the item's enabled state, so
 * locked rows stay visible but cannot be toggled. testTag defaults to null for rows without one.
 */
@androidx.compose.runtime.Composable
private fun SwitchFlagRow(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    testTag: String? = null,
    switchable: Boolean = true,
) {
    TanglePopoverSwitchItem(
        label = label,
        checked = checked,
        onCheckedChange = onToggle,
        testTag = testTag,
        enabled = switchable,
    )
}
