/*
 * Renders the Bandcamp purchase-downloads settings card from a nullable UI state and sends every
 * user choice back through the actions object, without changing the state itself. The main
 * composable lays out the folder row, an optional move prompt, the format chips and the
 * new-purchase target list, using the private MovePrompt, NewPurchases, TargetRow and
 * SecondaryText pieces. Folder picking runs in a coroutine tied to this composition, and only a
 * non-blank path reaches onFolderPicked. Each selection is derived afresh from the state: a format
 * counts as picked when it has a rank, and a target when its device id equals
 * autoDownloadDeviceId.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.data.file.pickFolder
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleRadio
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleTypographyText
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.app.ui.screens.sources.BandcampFolderMoveUiState
import com.velnoro.app.ui.screens.sources.BandcampPurchaseDownloadsUiState

import kotlinx.coroutines.launch

/**
 * "Purchase downloads" card: the download folder, the favourite-formats picks,
 * and the new-purchase delivery target.
 */
@Composable
internal fun SettingsBandcampPurchaseDownloadsSection(
    state: BandcampPurchaseDownloadsUiState?,
    actions: SettingsBandcampPurchaseDownloadsActions,
    modifier: Modifier = Modifier,
) {
    // A null state renders nothing at all, not even the section header.
    if (state == null) return
    // Because this scope belongs to the composition, a folder pick still running is cancelled if
    // the section leaves composition.
    val scope = rememberCoroutineScope()
    TangleSection(
        title = "Purchase downloads",
        modifier = modifier
            .fillMaxWidth()
            .testTag("settings:bandcamp-purchase-downloads"),
        true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large)) {
            SecondaryText(
                "Save your Bandcamp purchases to this device from the Tangle browser " +
                    "extension. Files come straight from Bandcamp into this folder, " +
                    "and Tangle adds them to your library.",
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large),
            ) {
                // The text comes from folderLabel but the bright or dimmed colour is chosen by
                // folder, so a set folder with a null label shows "No download folder" in the
                // bright tone.
                TangleTypographyText(
                    text = state.folderLabel ?: "No download folder",
                    modifier = Modifier.weight(1f),
                    color = if (state.folder != null) DesignColors.DarkPrimary.tone1 else DesignColors.DarkPrimary.tone4,
                    typography = TangleDesignSystem.typography.body,
                )
                TangleButton(
                    text = if (state.folder != null) "Change…" else "Choose folder…",
                    onClick = {
                        scope.launch {
                            // A blank result counts as a cancelled pick and is dropped, so
                            // onFolderPicked only ever receives a non-blank path; the picker opens
                            // at pickerStart.
                            val picked = pickFolder(initialDir = state.pickerStart)
                                .takeIf { it.isNotBlank() }
                            if (picked != null) actions.onFolderPicked(picked)
                        }
                    },
                    modifier = Modifier.testTag("settings:bandcamp-purchase-downloads:folder"),
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                )
            }
            // This hint shows only while no folder is set and disappears once one is chosen.
            if (state.folder == null) {
                SecondaryText(
                    "Choose a folder for your downloads, such as Music/Tangle. " +
                        "Until then, purchases can't download to this device.",
                )
            }
            // The move prompt appears only while pendingMove is non-null, and its answer goes
            // straight to onResolveMove.
            state.pendingMove?.let { pending ->
                MovePrompt(pending, actions.onResolveMove)
            }
            TangleTypographyText(
                text = "Favourite formats",
                color = DesignColors.DarkPrimary.tone1,
                typography = TangleDesignSystem.typography.heading,
            )
            SecondaryText(
                "Tangle downloads the first of these a release offers. " +
                    "With none picked, it uses the format Bandcamp remembers for you.",
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
            ) {
                // Chips keep the order of state.formats, and a null rank means the format is not
                // picked: rank 2 with label FLAC shows "2 · FLAC" as selected, while a null rank
                // shows just "FLAC". A tap sends only format.key, so assigning ranks is left to
                // the onFormatToggle handler.
                state.formats.forEach { format ->
                    val rank = format.rank
                    TangleChip(
                        label = rank?.let { "$it · ${format.label}" } ?: format.label,
                        selected = rank != null,
                        onClick = { actions.onFormatToggle(format.key) },
                        // Keyed by format key alone, matching TestTags.bandcampFormat.
                        modifier = Modifier.testTag(TestTags.bandcampFormat(format.key)),
                    )
                }
            }
            // NewPurchases adds its heading and text straight into this Column, so they get the
            // same large spacing as the items above.
            NewPurchases(state, actions.onAutoDownloadDevice)
        }
    }
}

/**
 * Maps the three buttons onto one nullable Boolean: true moves the existing downloads, false
 * leaves them, and null cancels. The callout text is built from the pending download count and its
 * destination.
 */
@Composable
private fun MovePrompt(
    pending: BandcampFolderMoveUiState,
    onResolveMove: (Boolean?) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        TangleCallout(
            MoveDownloadsMessage.buildMoveMessage(
                count = pending.downloads,
                destination = pending.to,
            ),
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        ) {
            TangleButton(
                text = "Move them",
                onClick = { onResolveMove(true) },
                modifier = Modifier.testTag("settings:bandcamp-purchase-downloads:move"),
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Brand,
            )
            TangleButton(
                text = "Leave them",
                onClick = { onResolveMove(false) },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
            )
            TangleButton(
                text = "Cancel",
                onClick = { onResolveMove(null) },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
            )
        }
    }
}

/**
 * Adds a heading and explanation directly to the caller's layout, then a radio list. "Ask each
 * time" is selected when autoDownloadDeviceId is null, and a target is selected when its deviceId
 * equals it. If the id matches no listed target, no radio is selected.
 */
@Composable
private fun NewPurchases(
    state: BandcampPurchaseDownloadsUiState,
    onAutoDownloadDevice: (String?) -> Unit,
) {
    TangleTypographyText(
        text = "New purchases",
        color = DesignColors.DarkPrimary.tone1,
        typography = TangleDesignSystem.typography.heading,
    )
    SecondaryText(
        "After you buy on Bandcamp, the browser extension can download it " +
            "straight away and tell you, instead of asking.",
    )
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
        TargetRow(
            text = "Ask each time",
            selected = state.autoDownloadDeviceId == null,
            tag = "ask",
            onClick = { onAutoDownloadDevice(null) },
        )
        state.newPurchaseTargets.forEach { target ->
            val label = when {
                target.isThisDevice -> "${target.name} (this device)"
                target.isMobile -> "${target.name} (when you open Tangle on it)"
                else -> target.name
            }
            // The test tag is the device id itself, while the ask row uses the literal tag "ask".
            TargetRow(
                text = label,
                selected = state.autoDownloadDeviceId == target.deviceId,
                tag = target.deviceId,
                onClick = { onAutoDownloadDevice(target.deviceId) },
            )
        }
    }
}

/**
 * The whole row, clickable with no ripple, and the radio inside it both call the same onClick, so
 * tapping the label or the radio gives the same result.
 */
@Composable
private fun TargetRow(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        modifier = Modifier.clickableNoIndication(onClick),
    ) {
        TangleRadio(
            selected = selected,
            onClick = onClick,
            testTag = TestTags.bandcampTarget(tag),
        )
        TangleTypographyText(
            text = text,
            color = DesignColors.DarkPrimary.tone1,
            typography = TangleDesignSystem.typography.body,
        )
    }
}

/**
 * Muted tone4 body text, the same colour used for the empty-folder label.
 */
@Composable
private fun SecondaryText(text: String) = TangleTypographyText(
    text = text,
    color = DesignColors.DarkPrimary.tone4,
    typography = TangleDesignSystem.typography.body,
)
