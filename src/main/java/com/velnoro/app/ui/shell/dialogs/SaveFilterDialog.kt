/*
 * Shows a dialog for saving a filter, either by updating an existing saved filter or by saving a
 * new one with a trimmed name and a chosen icon. The typed name, the chosen icon and the
 * update-or-new mode live in remembered state that is keyed on the caller's initial values, and
 * submit() sends the result to onUpdate or onSave depending on the mode. The update-or-new choice
 * is shown only when existingName is non-null: compact chrome builds it from
 * CompactSaveChoiceCard, whose two CompactSaveChoiceRow entries each draw a CompactSaveRadio,
 * while wider chrome uses two TangleRadioCard entries. The name field and icon grid appear only in
 * save-as-new mode, and the field is focused each time that mode becomes active.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TanglePopoverIconGridItemSize
import com.velnoro.p3.ui.designsystem.components.TanglePopoverIconGrid
import com.velnoro.p3.ui.designsystem.components.TanglePopoverIconGridItem
import com.velnoro.p3.ui.designsystem.components.TangleRadioCard
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.modifiers.CompactHitAreaMinSize
import com.velnoro.p3.ui.designsystem.modifiers.clickable
import com.velnoro.music.ui.designsystem.icons.FilterIcons
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals.LocalChrome

// Dialog that captures a name and an icon for saving a filter.
//
// Compact windows show the update / save-as-new choice as a single card
// and a 6-column icon grid; wider windows use radio cards and 8 columns.
@Composable
fun TangleSaveFilterDialog(
    filterName: String,
    initialName: String,
    initialIcon: String?,
    subtitle: String?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
    existingName: String? = null,
    onUpdate: () -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on initialName, so a new value from the caller replaces whatever was typed, while the
    // user's edits survive ordinary recomposition.
    var nameText by remember(initialName) { mutableStateOf(initialName) }
    var iconName by remember(initialIcon) {
        // A seed icon is kept only if it resolves to a regular vector, so a null or unknown
        // initialIcon falls back to "listDashes".
        val seed = initialIcon?.takeIf { FilterIcons.getRegularIcon(it) != null }
        mutableStateOf(seed ?: "listDashes")
    }
    // Update mode is the default when an existing filter is being edited.
    var updateExisting by remember(existingName) { mutableStateOf(existingName != null) }
    // Compact chrome switches the chooser to the card layout, the grid to 6 columns and the icon
    // cells to the larger hit area.
    val isCompact = LocalChrome.current == ShellChrome.Compact
    // In update mode the name is never sent, so Save stays enabled even with a blank field; in new
    // mode "   " trims to empty and disables Save.
    val canSave =
        nameText.trim().isNotEmpty() || updateExisting

    // Runs on first show and again each time the mode flips, but requests focus only in new mode,
    // because the text field carrying focusRequester is composed only then and a requester
    // attached to no node cannot take focus.
    LaunchedEffect(updateExisting) {
        if (!updateExisting) focusRequester.requestFocus()
    }

    // Update mode calls onUpdate with no name or icon, because the existing filter is kept by
    // identity; otherwise a name typed as "  Jazz " is passed to onSave as "Jazz" together with
    // the current icon key.
    fun submit() {
        if (updateExisting) {
            onUpdate()
        } else {
            onSave(nameText.trim(), iconName)
        }
    }

    // The dialog gets the focus requester only in new mode, for the same reason the effect above
    // guards its request.
    TangleDialog(
            header =
                TangleDialogHeader(
                    title = filterName,
                    subtitle = null,
                    showDismissControl = false,
                ),
            onDismiss = onDismiss,
            modifier = Modifier.testTag("ui-shell:save-filter-dialog"),
            focusRequester = if (!updateExisting) focusRequester else null,
            width = TangleDialogWidth.Compact,
            bodyMode = TangleDialogBodyMode.Inset,
            footer =
                TangleDialogFooter(
                    primaryLabel = "Save",
                    onPrimary = ::submit,
                    primaryEnabled = canSave,
                    primaryLoading = false,
                    primaryDestructive = false,
                    primaryLeadingIcon = null,
                    dismissLabel = "Cancel",
                    onDismiss = onDismiss,
                    primaryModifier = Modifier.testTag("ui-shell:save-filter-dialog:save"),
                    dismissModifier = Modifier.testTag("ui-shell:save-filter-dialog:cancel"),
                ),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // When existingName is null, updateExisting starts false and no control is shown
                // that could set it to true, so the dialog stays in save-as-new mode.
                if (existingName != null && isCompact) {
                    CompactSaveChoiceCard(
                        existingName = existingName,
                        updateExisting = updateExisting,
                        onSelect = { updateExisting = it },
                    )
                } else if (existingName != null) {
                    // The wider layout shows the same two-way choice as the compact card, and both
                    // cards write the same updateExisting state.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
                    ) {
                        TangleRadioCard(
                            label = "Update ‘$existingName’",
                            selected = updateExisting,
                            onClick = { updateExisting = true },
                            tag = "save-filter-update",
                        )
                        TangleRadioCard(
                            label = "Save as a new filter",
                            selected = !updateExisting,
                            onClick = { updateExisting = false },
                            tag = "save-filter-save-as-new",
                        )
                    }
                }
                // The field and grid leave composition in update mode, but nameText and iconName
                // are held above them, so switching back to save-as-new restores what was typed
                // and picked.
                if (!updateExisting) {
                    // Any non-blank subtitle is shown as supporting text and also marks the field
                    // as being in error.
                    TangleTextField(
                        value = nameText,
                        onValueChange = { nameText = it },
                        onClear = { nameText = "" },
                        label = "Filter name",
                        leadingText = TangleLeadingText.DefaultMedium,
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .testTag("ui-shell:save-filter-dialog:name-input"),
                        placeholder = "Name",
                        accessibleLabel = "Name",
                        supportingText = subtitle,
                        isError = !subtitle.isNullOrBlank(),
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(
                            TangleDesignSystem.spacing.space6,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        TangleText(
                            text = "Icon",
                            style = TangleDesignSystem.typography.label,
                            color = DesignColors.Text.Default.tertiary,
                        )
                        // Each index maps to one entry of FilterIcons.keys, so the grid's cell
                        // count follows that list.
                        TanglePopoverIconGrid(
                            itemCount = FilterIcons.keys.size,
                            columns =
                                if (isCompact) {
                                    6
                                } else {
                                    8
                                },
                            spacing = TangleDesignSystem.spacing.gridGap,
                        ) { idx ->
                            val key = FilterIcons.keys[idx]
                            // The selected key is drawn with its filled vector and every other key
                            // with its regular vector.
                            val selected = key == iconName
                            val icon =
                                if (selected) {
                                    FilterIcons.getFilledIcon(key)
                                } else {
                                    FilterIcons.getRegularIcon(key)
                                }
                            // When the lookup returns null, nothing is emitted for that index.
                            if (icon != null) {
                                TanglePopoverIconGridItem(
                                    vector = icon,
                                    selected = selected,
                                    onClick = { iconName = key },
                                    contentDescription = key,
                                    itemSize = TanglePopoverIconGridItemSize.Medium,
                                    modifier =
                                        if (isCompact) {
                                            // In compact chrome each icon is sized up to the
                                            // shared minimum hit area for touch.
                                            Modifier.size(CompactHitAreaMinSize)
                                        } else {
                                            Modifier
                                        },
                                    testTag = TestTags.saveFilterDialogIcon(key),
                                )
                            }
                        }
                    }
                }
            }
        }
}

/**
 * Draws the compact update-or-new chooser as one rounded, bordered surface holding two rows
 * separated by a hairline. selectableGroup marks the rows as a single group of choices for
 * accessibility, and each row reports its choice through onSelect, with true meaning update and
 * false meaning save as new.
 */
@Composable
private fun CompactSaveChoiceCard(
    existingName: String,
    updateExisting: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The same shape is used for clipping and for the border so that the background and the
    // outline share their corners.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(DesignColors.Background.Surface.base)
                .border(TangleDesignSystem.strokes.thin, DesignColors.Border.Divider.base, shape)
                .selectableGroup(),
    ) {
        CompactSaveChoiceRow(
            title = "Update “$existingName”",
            subtitle = "Changes the saved filter",
            selected = updateExisting,
            onClick = { onSelect(true) },
            testTag = "save-filter-update",
        )
        // The divider is a full-width box exactly one thin stroke tall, matching the card's
        // outline colour.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.thin)
                    .background(DesignColors.Border.Divider.base),
        )
        CompactSaveChoiceRow(
            title = "Save as a new filter",
            subtitle = "Keeps “$existingName” as it was",
            selected = !updateExisting,
            onClick = { onSelect(false) },
            testTag = "save-filter-save-as-new",
        )
    }
}

/**
 * Draws one radio-style row: a custom radio circle, then a title over a subtitle, with the whole
 * row acting as a single tap target. The semantics block merges the row's children and adds a
 * RadioButton role with a selected state, so assistive tools read each row as one radio item.
 * clickable is applied before padding, so the padded area also responds to taps, and the row is at
 * least 56.dp tall.
 */
@Composable
private fun CompactSaveChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // Without this role and the selected flag, the merged node would be read as
                    // plain clickable text with no checked state.
                    role = Role.RadioButton
                    this.selected = selected
                }.testTag(testTag)
                .padding(horizontal = spacing.space16, vertical = spacing.space6),
    ) {
        CompactSaveRadio(selected = selected)
        // The weight lets the text column take the width left after the radio and the spacing, so
        // long filter names wrap instead of pushing the radio aside.
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space2),
            modifier = Modifier.weight(1f),
        ) {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.title,
                color = DesignColors.Text.Default.primary,
            )
            TangleText(
                text = subtitle,
                style = TangleDesignSystem.typography.subtitle,
                color = DesignColors.Text.Default.secondary,
            )
        }
    }
}

/**
 * Draws a 22.dp circular radio marker. When it is selected, the circle is filled with the contrast
 * colour and holds a centred 10.dp dot; when it is not, it is an empty ring drawn with a thick
 * divider-coloured border.
 */
@Composable
private fun CompactSaveRadio(selected: Boolean) {
    Box(
        modifier =
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .then(
                    if (selected) {
                        // The fill and the ring are alternatives chosen through then(), so a
                        // selected marker has no border and an unselected one has no fill.
                        Modifier.background(DesignColors.Background.Contrast.solid)
                    } else {
                        Modifier.border(
                            TangleDesignSystem.strokes.thick,
                            DesignColors.Border.Divider.base,
                            CircleShape,
                        )
                    },
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The inner dot is composed only in the selected state, and the parent's centre alignment
        // places it in the middle.
        if (selected) {
            Box(
                modifier =
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(DesignColors.Text.Default.primary),
            )
        }
    }
}
