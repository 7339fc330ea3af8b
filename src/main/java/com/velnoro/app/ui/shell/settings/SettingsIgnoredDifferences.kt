/*
 * Builds the settings UI for differences with a source that the user chose not to sync: a row with
 * a count summary and a View button, and a dialog that lists each ignored difference with its own
 * Remove button. The text helpers give the row and the dialog the same title and wording. The
 * composables keep no state of their own. The caller owns the item list, the `showApplyHint` flag
 * and whether the dialog is shown. A removal only disappears from the screen once the caller
 * passes in a list without that item.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.testtags.TestTags

/**
 * The Ignored Differences surface: a [SettingsIgnoredDifferencesRow] that
 * opens a [SettingsIgnoredDifferencesDialog], which lists each ignored
 * difference with a control to remove it. The copy helpers used by both sit
 * alongside the composables.
 */
internal fun ignoredDifferencesTitle(): String = "Ignored differences"

/**
 * Chooses the wording by count. 0 gives the "None yet." sentence, 1 gives the singular form, and
 * any other value, such as 3, gives "3 differences with …". A negative count also takes the `else`
 * branch and is printed as it is.
 */
internal fun ignoredDifferencesSummary(
    source: String,
    count: Int,
): String = when (count) {
    0 -> "Differences with $source you told Tangle not to sync. None yet."
    1 -> "1 difference with $source that Tangle doesn’t sync."
    else -> "$count differences with $source that Tangle doesn’t sync."
}

/**
 * Opening paragraph of the dialog body. It also tells the user that removing an entry makes it
 * sync again.
 */
internal fun ignoredDifferencesDescription(source: String): String =
    "Tangle doesn’t sync or report these differences between Tangle and $source. Remove one to sync it again."

/**
 * Shown only inside the dialog's callout, when the caller sets `showApplyHint`.
 */
internal fun ignoredDifferencesApplyHint(): String = "Sync to apply the changes."

/**
 * The settings row showing how many differences are ignored, with a button
 * that calls [onOpen].
 */
@Composable
fun SettingsIgnoredDifferencesRow(
    source: String,
    count: Int,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleTheme.spacing
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text column all the width the button does not need, so the View
        // button stays at its natural size at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space2),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = ignoredDifferencesTitle(),
                style = TangleTheme.typography.title,
            )
            // The summary uses the tertiary text colour, so it reads as secondary to the title
            // above it.
            TangleText(
                text = ignoredDifferencesSummary(source, count),
                style = TangleTheme.typography.note,
                color = DesignColors.Text.Neutral.tertiary,
            )
        }
        // The test tag is a fixed string, so UI tests can find this button whatever the source or
        // count is.
        TangleButton(
            text = "View",
            onClick = onOpen,
            modifier = Modifier.testTag("ui-shell:ignored-differences:open"),
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = AppIcons.eyeSlash,
            trailingIcon = null,
        )
    }
}

/**
 * The Ignored Differences dialog — a [TangleDialog] (Compact, inset) listing
 * each ignored difference with an [IgnoredDifferenceItem] whose control calls
 * [onRemove] with that difference's id. [showApplyHint] adds a callout asking
 * the user to sync.
 */
@Composable
fun SettingsIgnoredDifferencesDialog(
    source: String,
    items: List<IgnoredDifference>,
    showApplyHint: Boolean,
    onRemove: (String) -> Unit,
    onDone: () -> Unit,
) {
    val spacing = TangleTheme.spacing
    // Both the dismiss callback and the footer's Done button call `onDone`, so every way of
    // closing the dialog reaches the caller the same way.
    TangleDialog(
        header = TangleDialogHeader(
            title = ignoredDifferencesTitle(),
            subtitle = source,
        ),
        onDismiss = onDone,
        modifier = Modifier.testTag("ui-shell:ignored-differences"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(primaryLabel = "Done", onPrimary = onDone),
        body = {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space10),
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    text = ignoredDifferencesDescription(source),
                    style = TangleTheme.typography.body,
                    color = DesignColors.Text.Neutral.secondary,
                )
                // The callout sits between the description and the list, so it appears above the
                // entries whenever the flag is set.
                if (showApplyHint) {
                    TangleCallout(
                        text = ignoredDifferencesApplyHint(),
                        appearance = TangleCalloutAppearance.Info,
                    )
                }
                // With an empty list the `forEach` below draws nothing, so this sentence is the
                // only list content.
                if (items.isEmpty()) {
                    TangleText(
                        text = "Nothing is ignored on $source.",
                        style = TangleTheme.typography.body,
                        color = DesignColors.Text.Neutral.tertiary,
                    )
                }
                // Each item gets its own lambda that captures that item's id. The dialog only
                // reports which id was chosen. It is up to the caller's `onRemove` to change the
                // data.
                items.forEach { item ->
                    IgnoredDifferenceItem(
                        item = item,
                        onRemove = { onRemove(item.id) },
                    )
                }
            }
        },
    )
}

/** One line: the difference's title and detail, paired with its [onRemove] control. */
@Composable
private fun IgnoredDifferenceItem(
    item: IgnoredDifference,
    onRemove: () -> Unit,
) {
    val spacing = TangleTheme.spacing
    // The vertical padding spaces consecutive items apart, because the parent column applies its
    // own spacing between children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // As in the settings row, the weighted column takes the free width, so long text cannot
        // push the Remove button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is cut to one line and the detail below to two, both with an ellipsis,
            // which keeps the height of each item bounded.
            TangleText(
                text = item.title,
                style = TangleTheme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = item.detail,
                style = TangleTheme.typography.note,
                color = DesignColors.Text.Neutral.tertiary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The test tag is built from `item.id`, so each Remove button can be told apart in tests
        // as long as the ids differ.
        TangleButton(
            text = "Remove",
            onClick = onRemove,
            modifier = Modifier.testTag(TestTags.ignoredRemove(item.id)),
            size = TangleButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
            maxLines = 1,
        )
    }
}
