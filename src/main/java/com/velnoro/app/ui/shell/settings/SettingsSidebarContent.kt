/*
 * Renders the settings sidebar as up to four navigation groups: an Account group shown only with
 * an account, the app's own pages, the music sources, and a group of unlisted sources that are
 * always disabled. The current selection is read from the view model's selection flow, and every
 * enabled item calls viewModel.select with its destination, so highlighting always follows that
 * flow rather than any local state. A second view-model flag starts a frame-delayed scroll that
 * brings the Sources group into view, and endSaving is then called. destinationTag builds the
 * test-tag suffix for every item, and importActionLabel supplies trailing text for source rows.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Visibility flags decide which optional items are emitted; sources is rendered in the order
 * given, one row per element.
 */
@Composable
fun SettingsSidebarContent(
    viewModel: SettingsViewModel,
    reserved: Boolean,
    showAbout: Boolean,
    showBrowserExtension: Boolean = false,
    showBetaFeatures: Boolean = false,
    showChorusFeed: Boolean = false,
    hasAccount: Boolean = false,
    sources: List<SettingsSourceNavRow>,
    modifier: Modifier = Modifier,
) {
    // Each item compares this value with its own destination, so an item is highlighted only when
    // its destination equals the current selection.
    val selected by viewModel.selectionFlow().collectAsState()

    // With an account, Subscription is offered here as "My perks" instead of inside the Tangle app
    // group.
    if (@Suppress("ConstantConditions") (hasAccount)) {
        SettingsNavigationGroup(label = "Account") {
            SettingsTangleAppNavItem(
                SettingsDestination.Account,
                "Account",
                selected,
                AppIcons.user(),
                AppIcons.user(),
                viewModel::select,
                description = "Account details",
            )
            SettingsTangleAppNavItem(
                SettingsDestination.Subscription,
                "My perks",
                selected,
                AppIcons.star(),
                AppIcons.starFill(),
                viewModel::select,
                description = "Supporter benefits and membership",
            )
        }
    }
    // Only this group receives the caller's modifier; the other groups use their defaults.
    SettingsNavigationGroup(label = "Tangle app", modifier = modifier) {
        SettingsTangleAppNavItem(
            SettingsDestination.Library2,
            "Library",
            selected,
            AppIcons.equalizerDefault(),
            AppIcons.equalizerFillDefault(),
            viewModel::select,
            description = "Sync review, display, backups",
        )
        // This condition is the inverse of the Account group's, so Subscription is listed exactly
        // once either way and never produces two items with the same test tag.
        if (!hasAccount) {
            SettingsTangleAppNavItem(
                SettingsDestination.Subscription,
                "Support",
                selected,
                AppIcons.star(),
                AppIcons.starFill(),
                viewModel::select,
                description = "Membership and support",
            )
        }
        SettingsTangleAppNavItem(
            SettingsDestination.Database,
            "Database",
            selected,
            AppIcons.floppyDisk(),
            AppIcons.floppyDiskFill(),
            viewModel::select,
            description = "Where your library lives, backups",
        )
        SettingsTangleAppNavItem(
            SettingsDestination.Privacy,
            "Privacy",
            selected,
            AppIcons.detective(),
            AppIcons.detectiveFill(),
            viewModel::select,
            description = "Anonymous usage data",
        )
        if (@Suppress("ConstantConditions") (showBrowserExtension)) {
            SettingsTangleAppNavItem(
                SettingsDestination.BrowserExtension,
                "Browser extension",
                selected,
                AppIcons.puzzlePiece(),
                AppIcons.puzzlePieceFill(),
                viewModel::select,
                description = "Connect Chrome, Edge or Firefox",
            )
        }
        // The Chorus feed item selects the Inbox destination and uses the same icon whether active
        // or not.
        if (@Suppress("ConstantConditions") (showChorusFeed)) {
            SettingsTangleAppNavItem(
                SettingsDestination.Inbox,
                "Chorus feed",
                selected,
                AppIcons.musicNotes(),
                AppIcons.musicNotes(),
                viewModel::select,
                description = "Your fediverse handle",
            )
        }
        if (@Suppress("ConstantConditions") (showBetaFeatures)) {
            SettingsTangleAppNavItem(
                SettingsDestination.BetaFeatures,
                "Beta features",
                selected,
                AppIcons.flask(),
                AppIcons.flaskFill(),
                viewModel::select,
                description = "Try features early",
            )
        }
        if (showAbout) {
            SettingsTangleAppNavItem(
                SettingsDestination.About,
                "About",
                selected,
                AppIcons.question(),
                AppIcons.questionFill(),
                viewModel::select,
                description = "Version and licenses",
            )
        }
    }
    // While the view model flags it, the Sources group is brought into view.
    val savingSouls by viewModel.savingFlow().collectAsState()
    // Waits one frame, scrolls the group into view, then clears the flag.
    val wideSlotBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Keyed on the flag, so the effect restarts on every change; when the flag turns false the
    // restarted effect returns at once and does nothing.
    LaunchedEffect(savingSouls) {
        if (!savingSouls) return@LaunchedEffect
        // Waiting one frame lets the Sources group be laid out before the request, so the
        // requester is attached to a node with a position to scroll to.
        withFrameNanos {}
        // The rectangle is in the group's own coordinates, starting at its top-left corner;
        // bringIntoView suspends until the scroll request is handled.
        wideSlotBringIntoViewRequester.bringIntoView(
            Rect(0f, 0f, 1f, 100000f),
        )
        // Called only after the scroll request returns; if the coroutine is cancelled first,
        // because the flag changed or the sidebar left composition, this line is skipped.
        viewModel.endSaving()
    }

    SettingsNavigationGroup(
        label = "Sources",
        modifier = Modifier.bringIntoViewRequester(wideSlotBringIntoViewRequester),
    ) {
        // An unavailable row is drawn disabled with no click handler, so it can never become the
        // selection through this sidebar.
        sources.forEach { row ->
            SettingsNavItem(
                label = row.label,
                state = if (row.available) SettingsNavItemState.Default else SettingsNavItemState.Disabled,
                selected = selected == row.destination,
                onClick = if (row.available) {
                    {
                        // Selecting a source uses the same select call as the app items, so the
                        // highlight moves between groups without extra state.
                        viewModel.select(row.destination)
                    }
                } else {
                    null
                },
                sourceKind = row.sourceKind,
                trailingType = row.trailingStatus,
                trailingText = importActionLabel(row),
                modifier = Modifier.testTag(TestTags.nav(destinationTag(row.destination))),
                contentDescription = row.accessibleName,
                badge = row.badgeLabel,
            )
        }
        // The note is shown below the rows only when summarizeSelected returns text; on null
        // nothing is added.
        summarizeSelected(sources)
            ?.let { summary ->
                TangleText(
                    text = summary,
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.Text.Neutral.secondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TangleDesignSystem.spacing.horizontal, vertical = TangleDesignSystem.spacing.vertical)
                        .testTag("ui-shell:settings:desktop-only-sources-note"),
                )
            }
    }

    SettingsNavigationGroup(label = "Can't find yours?") {
        // These entries have no click handler, are always disabled and never selected, so they
        // only inform and cannot change the selection.
        SourceSettings.notListedEntries().forEach { entry ->
            SettingsNavItem(
                label = entry.label,
                onClick = null,
                sourceKind = entry.kind,
                state = SettingsNavItemState.Disabled,
                selected = false,
                contentDescription = entry.accessibilityLabel,
            )
        }
    }
}

/**
 * Returns trailing text for one case only. For example, the SpotifyCsv row whose status is
 * DisconnectedSource gets "Import a CSV", while the same row with any other status, and every row
 * of another destination, gets null, so no trailing text is shown.
 */
fun importActionLabel(row: SettingsSourceNavRow): String? =
    when {
        // Checking the destination first means the status of other sources is never consulted.
        row.destination != SettingsDestination.MusicSource.SpotifyCsv -> null
        row.trailingStatus == SettingsItemTrailingType.DisconnectedSource -> "Import a CSV"
        else -> null
    }

/**
 * Wraps SettingsNavItem for the fixed app pages so each one gets its click handler, selection
 * check and test tag from its destination.
 */
@Composable
private fun SettingsTangleAppNavItem(
    destination: SettingsDestination,
    label: String,
    selected: SettingsDestination,
    icon: ImageVector,
    activeIcon: ImageVector,
    onSelect: (SettingsDestination) -> Unit,
    description: String? = null,
) {
    // The description is passed as compactLabel, and the click always sends this item's own
    // destination to onSelect.
    SettingsNavItem(
        label = label,
        selected = selected == destination,
        onClick = { onSelect(destination) },
        icon = icon,
        activeIcon = activeIcon,
        modifier = Modifier.testTag(TestTags.nav(destinationTag(destination))),
        compactLabel = description,
    )
}

/**
 * Used as a when expression with no else branch, so every destination must have its own case and
 * this compiles only while the mapping stays complete. The result is passed to TestTags.nav; for
 * example, Database yields "database" and each music source gets a "source:" prefix.
 */
fun destinationTag(destination: SettingsDestination): String =
    when (destination) {
        SettingsDestination.Library2 -> "library"
        SettingsDestination.Account -> "account"
        SettingsDestination.Subscription -> "subscription"
        SettingsDestination.Database -> "database"
        SettingsDestination.Privacy -> "privacy"
        SettingsDestination.BrowserExtension -> "browser-extension"
        SettingsDestination.BetaFeatures -> "beta-features"
        SettingsDestination.Inbox -> "inbox"
        SettingsDestination.About -> "about"
        SettingsDestination.MusicSource.Rekordbox -> "source:rekordbox"
        SettingsDestination.MusicSource.Bandcamp -> "source:bandcamp"
        SettingsDestination.MusicSource.Soundcloud -> "source:soundcloud"
        // The File source maps to the plural "source:files", so its tag does not follow the
        // destination name.
        SettingsDestination.MusicSource.File -> "source:files"
        SettingsDestination.MusicSource.Spotify -> "source:spotify"
        SettingsDestination.MusicSource.SpotifyCsv -> "source:spotifycsv"
        SettingsDestination.MusicSource.YouTube -> "source:youtube"
        SettingsDestination.MusicSource.Discogs -> "source:discogs"
        SettingsDestination.MusicSource.Tidal -> "source:tidal"
        SettingsDestination.MusicSource.AppleMusic -> "source:applemusic"
        SettingsDestination.MusicSource.ITunes -> "source:itunes"
        SettingsDestination.MusicSource.MusicServers -> "source:music-servers"
    }
