/*
 * Renders the Rekordbox live-sync settings panel from one DeckStatus snapshot and holds no state
 * of its own: every switch and button hands the user's action back through the callbacks object.
 * The public section stacks, in order, a header with the on/off switch, status callouts, one row
 * per check, the write-test area and a run-checks button. The write-test area follows
 * status.testState: the user adds a test playlist, confirms whether Rekordbox shows it, and then
 * sees the result. Progress flags such as isChecking and needsTest come entirely from the caller,
 * so the panel changes only when a new DeckStatus is passed in.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.platform.rekordbox.DeckStatus
import com.velnoro.p3.platform.rekordbox.LiveWriteCheck
import com.velnoro.p3.platform.rekordbox.LiveWriteTestState
import com.velnoro.p3.platform.rekordbox.RekordboxLiveWriteCheckStatus

/** The live-write section's callbacks, as the Rekordbox tab gives them. */
typealias LiveWriteSectionCallbacks = SettingsRekordboxLiveWriteActions

/**
 * Public entry point for the live-sync panel. The caller's modifier applies only to the outer
 * section, with fillMaxWidth appended; the inner content starts from fresh Modifiers, so outside
 * sizing or padding never reaches the rows.
 */
@Composable
fun SettingsRekordboxLiveWriteSection(
    status: DeckStatus,
    callbacks: LiveWriteSectionCallbacks,
    modifier: Modifier = Modifier
) {
    val spacing = TangleDesignSystem.spacing
    TangleSection(
        title = "Live sync",
        modifier = modifier.fillMaxWidth(),
        true,
        false
    ) {
        // Inner card with a rounded background and horizontal and vertical padding. Its
        // spacedBy(space16) puts the same gap between every block that is actually emitted.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = DesignColors.DarkTheme.DarkSecondary.instance.tone3,
                    shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
                )
                .padding(
                    horizontal = spacing.space24,
                    vertical = spacing.space16
                ),
            verticalArrangement = Arrangement.spacedBy(spacing.space16)
        ) {
            // The header receives only onToggle; the other callbacks go to the test area and to
            // the run-checks button.
            LiveWriteHeader(status = status, onToggle = callbacks.onToggle)

            // The restart hint needs needsRestart and no fallbackReason, so it and the fallback
            // warning below never appear together.
            if (status.needsRestart && status.fallbackReason == null) {
                TangleCallout(
                    text = "Restart Rekordbox once to load changes Tangle saved before live sync was enabled. Future changes will sync automatically.",
                    appearance = TangleCalloutAppearance.Info
                )
            }

            // Only the presence of fallbackReason matters here; its value is never displayed. When
            // it is non-null the else-if branch is skipped, so no second callout can stack under
            // the warning.
            if (status.fallbackReason != null) {
                TangleCallout(
                    text = "Updating the open Rekordbox didn't work, so Tangle is saving changes to the library file for now. It tries Rekordbox again in a minute, or run the checks to try now.",
                    appearance = TangleCalloutAppearance.Warning
                )
            } else if (status.liveSyncEnabled && !status.isChecking && !status.isSyncing) {
                val check = status.checks.firstOrNull()
                val playlistSync = check?.status == RekordboxLiveWriteCheckStatus.PASSED
                if (playlistSync) {
                    TangleCallout(
                        text = "Until every check passes, Tangle saves changes to the library file and Rekordbox shows them after a restart.",
                        appearance = TangleCalloutAppearance.Info
                    )
                }
            }

            // Checks render in list order, one row each. An empty list still leaves this
            // zero-height column as a child, so the parent's 16-unit gaps remain around it.
            Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
                status.checks.forEach { check ->
                    LiveWriteCheckRow(check)
                }
            }

            // May emit nothing at all, when the test is idle and needsTest is false; in that case
            // no gap is added for it.
            LiveWriteTest(status = status, callbacks = callbacks)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // While isChecking is true the button is disabled, shows loading and reads
                // "Checking…", so onRunChecks cannot be fired again until the caller clears the
                // flag.
                TangleButton(
                    label = if (status.isChecking) "Checking…" else "Run checks",
                    onClick = callbacks.onRunChecks,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    icon = AppIcons.instance.arrowClockwise,
                    enabled = !status.isChecking,
                    loading = status.isChecking
                )
            }
        }
    }
}

/**
 * Title, a fixed description and an optional note on the left, with the live-sync switch on the
 * right.
 */
@Composable
private fun LiveWriteHeader(
    status: DeckStatus,
    onToggle: (Boolean) -> Unit
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch doesn't use, so long text
        // wraps instead of pushing the switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space4)
        ) {
            TangleText(
                text = "Live sync",
                color = TangleDesignSystem.colors.textStrong,
                role = DesignColors.Typography.Title.instance.medium
            )
            TangleText(
                text = "Tangle sends your changes to Rekordbox as you make them, even while it’s open. No need to sync or review them. Changes you make in Rekordbox still come in when Tangle syncs. New tracks are analyzed the next time Rekordbox starts.",
                color = TangleDesignSystem.colors.textDefault,
                role = DesignColors.Typography.Body.instance.medium
            )
            // The note line is emitted only when status.note is non-null.
            status.note?.let { note ->
                TangleText(
                    text = note,
                    color = TangleDesignSystem.colors.textSubtle,
                    role = DesignColors.Typography.Body.instance.small
                )
            }
        }
        // The position comes from status.liveSyncEnabled, and onToggle receives the Boolean the
        // switch reports, so the caller decides what the new state becomes.
        TangleSwitch(
            checked = status.liveSyncEnabled,
            onCheckedChange = onToggle,
            enabled = status.liveSyncEnabled || status.isSyncing
        )
    }
}

/**
 * One check as a 16 dp status icon beside its title and an optional detail line.
 */
@Composable
private fun LiveWriteCheckRow(check: LiveWriteCheck) {
    val spacing = TangleDesignSystem.spacing
    // Used as an expression, this when must cover every RekordboxLiveWriteCheckStatus, so adding a
    // status to that enum means adding an icon and tint pair here.
    val (icon, tint) = when (check.status) {
        RekordboxLiveWriteCheckStatus.PASSED -> AppIcons.instance.checkCircle() to DesignColors.LightTheme.LightTertiary.instance.tone1
        RekordboxLiveWriteCheckStatus.FAILED -> AppIcons.instance.close() to DesignColors.LightTheme.LightSurface.instance.tone1
        RekordboxLiveWriteCheckStatus.WARNING -> AppIcons.instance.warning() to DesignColors.LightTheme.LightBackground.instance.tone1
        RekordboxLiveWriteCheckStatus.INFO -> AppIcons.instance.info() to DesignColors.LightTheme.LightPrimary.instance.tone6
    }

    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(spacing.space8)) {
        // The enum constant's name, for example "PASSED", becomes the icon's accessibility label.
        TangleIcon(icon = icon, contentDescription = check.status.name, modifier = Modifier.size(16.dp), tint = tint)
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space2)) {
            TangleText(
                text = check.title,
                color = TangleDesignSystem.colors.textDefault,
                role = DesignColors.Typography.Body.instance.strong
            )
            // Detail text appears only when check.detail is non-null.
            check.detail?.let { detail ->
                TangleText(
                    text = detail,
                    color = TangleDesignSystem.colors.textSubtle,
                    role = DesignColors.Typography.Body.instance.medium
                )
            }
        }
    }
}

/**
 * Shows the write-test step that matches status.testState; its buttons call onStartWriteTest and
 * onFinishWriteTest.
 */
@Composable
private fun LiveWriteTest(status: DeckStatus, callbacks: LiveWriteSectionCallbacks) {
    val spacing = TangleDesignSystem.spacing
    // Binding the subject to test lets the Failed and Added branches read message and playlistName
    // through smart casts, while the object states are matched by equality.
    when (val test = status.testState) {
        LiveWriteTestState.LiveWriteTestIdle -> {
            // In the idle state the prompt and button appear only when needsTest is true;
            // otherwise this branch renders nothing.
            if (status.needsTest) {
                Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
                    TangleText(
                        text = "Tangle hasn’t been tested with this Rekordbox version. Add a test playlist to check that Rekordbox shows it. Tangle removes it afterwards.",
                        color = TangleDesignSystem.colors.textDefault,
                        role = DesignColors.Typography.Body.instance.medium
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TangleButton(
                            label = "Add test playlist",
                            onClick = callbacks.onStartWriteTest,
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Filled,
                            tone = TangleButtonTone.Neutral,
                            icon = AppIcons.instance.plus
                        )
                    }
                }
            }
        }
        // Only progress text is shown while running, so no button is available to start a second
        // test.
        LiveWriteTestState.LiveWriteTestRunning -> {
            TangleText(
                text = "Adding a test playlist…",
                color = TangleDesignSystem.colors.textDefault,
                role = DesignColors.Typography.Body.instance.medium
            )
        }
        is LiveWriteTestState.LiveWriteTestFailed -> {
            // The failure's message is shown verbatim as an error callout.
            TangleCallout(
                text = test.message,
                appearance = TangleCalloutAppearance.Error
            )
        }
        LiveWriteTestState.LiveWriteTestPassed -> {
            // A fixed success message; nothing in this branch calls any callback.
            TangleCallout(
                text = "Tangle’s test playlist is in Rekordbox. You can now turn on live sync.",
                appearance = TangleCalloutAppearance.Success
            )
        }
        is LiveWriteTestState.LiveWriteTestAdded -> {
            // Shows the playlist name from the state so the user can look for it in Rekordbox,
            // then asks for a yes or no answer.
            Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
                TangleText(
                    text = "Tangle added a playlist named “${test.playlistName}”. Do you see it in Rekordbox?",
                    color = TangleDesignSystem.colors.textDefault,
                    role = DesignColors.Typography.Body.instance.strong
                )
                // spacedBy(space12, Alignment.End) packs the two buttons against the right edge
                // with a 12-unit gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing.space12, Alignment.End)
                ) {
                    TangleButton(
                        label = "No",
                        onClick = { callbacks.onFinishWriteTest(false) },
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral
                    )
                    TangleButton(
                        label = "Yes, I see it",
                        onClick = { callbacks.onFinishWriteTest(true) },
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Filled,
                        tone = TangleButtonTone.Neutral
                    )
                }
            }
        }
    }
}
