/*
 * Builds a settings page that lists beta features as switches, and supplies the user-facing text
 * for each feature flag. For each feature, the page asks describeFlag for a title and description,
 * then picks the shown description based on whether the feature applies and whether the user is
 * signed in. Each switch shows feature.enabled, can only be used when the feature applies, and
 * reports changes to the caller through onToggle along with the feature's flag. The page keeps no
 * state of its own.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.platform.features.BetaFeature
import com.velnoro.p3.platform.features.DevOptionsFlag
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Renders the features in list order, one switch per entry; an empty list produces an empty group.
 */
@Composable
fun SettingsBetaFeaturesPage(
    features: List<BetaFeature>,
    signedIn: Boolean,
    onToggle: (DevOptionsFlag, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The section's title is empty and hidden, so the page relies on the surrounding screen for
    // its heading.
    TangleSection(title = "", modifier = modifier, showDivider = false, showTitle = false) {
        TangleInputGroup(fullWidth = true) {
            features.forEach { feature ->
                val copy = describeFlag(feature.flag)
                // Only applicable features show their own description; for example, a feature with
                // applies false shows the ended message when signedIn is true and the sign-in
                // prompt when it is false.
                val description = when {
                    feature.applies -> copy.description
                    signedIn -> "No longer available: this beta has ended for you."
                    else -> "Not available while signed out. Sign in to use it."
                }
                // The switch keeps showing feature.enabled even when it is disabled, so an
                // inapplicable feature can appear on but cannot be changed here; each change
                // passes the new checked value together with the feature's flag.
                TangleInputOption(
                    type = TangleInputOptionType.Switch,
                    label = copy.title,
                    description = description,
                    checked = feature.enabled,
                    onChange = { onToggle(feature.flag, it) },
                    enabled = feature.applies,
                    testTag = TestTags.betaFeatureSwitch(feature.flag.name),
                )
            }
        }
    }
}

/**
 * Maps a flag to its display text: the listed flags get fixed title and description text, and
 * every other flag falls back to the title and description that the flag itself carries.
 */
fun describeFlag(flag: DevOptionsFlag): BetaFeatureCopy = when (flag) {
    DevOptionsFlag.INBOX -> BetaFeatureCopy(
        "Chorus feed",
        "Follow artists and labels that publish Chorus feeds. Their new music arrives in your Chorus feed to play, keep or dismiss.",
    )
    DevOptionsFlag.INBOX_FEDIVERSE -> BetaFeatureCopy(
        "Chorus feed: fediverse accounts",
        "Also follow Funkwhale channels and other fediverse music accounts, as yourself if you choose a fediverse handle.",
    )
    DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION -> BetaFeatureCopy(
        "Bandcamp through its music-server API",
        "Connect Bandcamp from the music-server dialog and send your plays back to Bandcamp.",
    )
    DevOptionsFlag.SPOTIFY -> BetaFeatureCopy("Spotify", "Add Spotify as a platform and sync your Spotify playlists.")
    DevOptionsFlag.CONTENT_CAPTURE -> BetaFeatureCopy("Capture tracks from links", "Share a link or post to Tangle to save its tracks to Captured.")
    DevOptionsFlag.BROWSER_EXTENSION -> BetaFeatureCopy("Browser extension", "Connect Tangle in Chrome, Edge or Firefox from Settings.")
    DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS -> BetaFeatureCopy("Bandcamp purchase downloads", "Download the Bandcamp purchases you send from the browser extension to this device.")
    DevOptionsFlag.SHARED_PLAYLISTS -> BetaFeatureCopy("Shared playlists", "Share a playlist with other Tangle accounts and join theirs.")
    DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK -> BetaFeatureCopy("YouTube background playback", "Keep YouTube playing when you leave Tangle (Android).")
    DevOptionsFlag.COMBINE_TRACK_MATCHING -> BetaFeatureCopy("Find tracks when combining lists", "Combining lists looks for the missing tracks on the other platforms.")
    DevOptionsFlag.REKORDBOX_LIVE_WRITE -> BetaFeatureCopy("Update Rekordbox while it's open", "Rekordbox shows Tangle's changes without a restart (macOS). Turn it on in Rekordbox settings.")
    DevOptionsFlag.GHOST_CHANGES -> BetaFeatureCopy("Don't show again in review", "Hide a change you never want to review again. Platform settings list your ignored differences.")
    DevOptionsFlag.SOUND_SIMILARITY -> BetaFeatureCopy("Similar tracks", "See which tracks in your library sound like the one you select. Your computer analyzes your local files, Bandcamp tracks and Apple Music previews itself; no audio is uploaded.")
    DevOptionsFlag.LIVE_SYNC_EVERYWHERE -> BetaFeatureCopy("Live sync", "Changes move between Tangle and your platforms by themselves, without Sync or review. You can undo every change made on a platform.")
    else -> BetaFeatureCopy(flag.title, flag.description)
}
