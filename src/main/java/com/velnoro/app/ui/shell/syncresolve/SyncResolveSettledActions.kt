package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Only Dismissed and KeptSeparate count as settled; every other outcome returns false.
 */
internal val SyncResolveOutcome.isSettled: Boolean
    get() = this == SyncResolveOutcome.Dismissed || this == SyncResolveOutcome.KeptSeparate

/**
 * The footer shown once an item is settled: the message, an optional **Undo** and the
 * dismissing action (**OK**), laid out per [layout]. The OK button carries [okTestTag].
 */
@Composable
fun SyncResolveSettledActions(
    layout: SyncResolveActionsLayout,
    message: String,
    onUndo: (() -> Unit)?,
    onOk: (() -> Unit)?,
    okTestTag: String,
    modifier: Modifier = Modifier,
    undoDescription: String? = "Put it back in the list.",
) {
    val spacing = TangleDesignSystem.spacing
    when (layout) {
        SyncResolveActionsLayout.Bar -> {
            // One line: the ellipsized message, then a compact ghost Undo and OK.
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleText(
                    message,
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A null callback hides its button instead of showing it disabled.
                if (onUndo != null) {
                    TangleButton(
                        text = "Undo",
                        onClick = onUndo,
                        appearance = TangleButtonAppearance.Ghost,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.arrowCounterClockwise,
                        trailingIcon = null,
                        modifier = Modifier.testTag("sync-resolve-settled-undo"),
                    )
                }
                if (onOk != null) {
                    TangleButton(
                        text = "OK",
                        onClick = onOk,
                        leadingIcon = AppIcons.check,
                        trailingIcon = null,
                        modifier = Modifier.testTag(okTestTag),
                    )
                }
            }
        }
        SyncResolveActionsLayout.Row -> {
            // Three equal-weight slots: spacer, Undo card, OK card. Without OK the settled
            // note takes the first two slots and Undo the third.
            // The row sizes to its content (`IntrinsicSize.Max`) so the cards share one height.
            Row(
                modifier = modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                if (onOk == null) {
                    // No OK action → message takes the first two slots.
                    SettledNote(message, modifier = Modifier.weight(2f).align(Alignment.CenterVertically))
                    if (onUndo != null) {
                        // fillMaxHeight works with the row's IntrinsicSize.Max height, so this
                        // card matches the tallest sibling.
                        UndoCard(onClick = onUndo, description = undoDescription, modifier = Modifier.weight(1f).fillMaxHeight())
                    } else {
                        // Keeps the total weight at three, so the note stays two-thirds wide even
                        // without Undo.
                        Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    // Normal: message hidden; 3 equal slots; Undo in slot 2 only when present.
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                    if (onUndo != null) {
                        UndoCard(onClick = onUndo, description = undoDescription, modifier = Modifier.weight(1f).fillMaxHeight())
                    } else {
                        // Holds Undo's slot so OK stays in the third slot and keeps its width.
                        Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                    // The message is not shown as text here; it reaches the user only as the OK
                    // card's description.
                    OkCard(description = message, onClick = onOk, testTag = okTestTag, modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
        SyncResolveActionsLayout.Stacked -> {
            // Cards stacked in a column (settled note when there is no OK action).
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                if (onOk == null) {
                    SettledNote(message, modifier = Modifier.fillMaxWidth())
                    // No OK action and no Undo leaves only the note in the column.
                    if (onUndo != null) UndoCard(onClick = onUndo, description = undoDescription, modifier = Modifier)
                } else {
                    // Message hidden: a placeholder, then Undo when present (else another placeholder), then OK (lowest).
                    CardPlaceholder()
                    if (onUndo != null) {
                        UndoCard(onClick = onUndo, description = undoDescription, modifier = Modifier)
                    } else {
                        CardPlaceholder()
                    }
                    // OK always comes last, so it sits at the bottom of the column whether or not
                    // Undo is shown.
                    OkCard(description = message, onClick = onOk, testTag = okTestTag, modifier = Modifier)
                }
            }
        }
    }
}

@Composable
private fun OkCard(description: String, onClick: () -> Unit, testTag: String, modifier: Modifier) {
    // Wraps the shared card with the OK label, check icon and brand tone, and adds the caller's
    // test tag to the given modifier.
    ResolveDuplicatesAnalysisCardButton(
        label = "OK",
        supportingText = description,
        icon = AppIcons.check,
        tone = ResolveDuplicatesAnalysisCardButtonTone.Brand,
        onClick = onClick,
        modifier = modifier.testTag(testTag),
    )
}

@Composable
private fun SettledNote(message: String, modifier: Modifier) {
    // Same style and color as the Bar message, but without a line limit, so the whole message can
    // wrap.
    TangleText(
        message,
        style = TangleDesignSystem.typography.bodyStyle,
        color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        modifier = modifier.testTag("sync-resolve-settled-note"),
    )
}

@Composable
private fun UndoCard(onClick: () -> Unit, description: String?, modifier: Modifier) {
    // description may be null, and then the card has no second line; the caller's undoDescription
    // defaults to a short hint.
    ResolveDuplicatesAnalysisCardButton(
        label = "Undo",
        supportingText = description.orEmpty(),
        icon = AppIcons.arrowCounterClockwise,
        tone = ResolveDuplicatesAnalysisCardButtonTone.Neutral,
        onClick = onClick,
        modifier = modifier.testTag("sync-resolve-settled-undo"),
    )
}

/**
 * Invisible, disabled stand-in card that holds a card's place and height in the column;
 * it is hidden from accessibility and does nothing when clicked.
 */
@Composable
private fun CardPlaceholder() {
    ResolveDuplicatesAnalysisCardButton(
        label = " ",
        supportingText = " ",
        icon = AppIcons.check,
        tone = ResolveDuplicatesAnalysisCardButtonTone.Neutral,
        enabled = false,
        onClick = {},
        modifier = Modifier.alpha(0f).clearAndSetSemantics {},
    )
}
