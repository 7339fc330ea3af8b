/*
 * Draws a full-screen sheet for choosing a track. A header column holds the title, subtitle, a
 * search field, a hint line and an optional message, and a lazy list of rows sits below it. The
 * sheet keeps no state of its own apart from the focus requester. Every user input leaves through
 * the single onAction callback as a TrackPickAction, and new query text or rows only appear when
 * the caller supplies a new uiModel. The caller draws each row's artwork through the artwork slot,
 * passing the row key as the track id.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

@Composable
@Suppress("LongMethod")
public fun CompactTrackPickSheet(
    uiModel: TrackPickSheetUiModel,
    onAction: (TrackPickAction) -> Unit,
    artwork: @Composable (trackId: String, modifier: Modifier) -> Unit,
) {
    val spacing: SpacingScale = TangleDesignSystem.spacing
    // remember keeps the same FocusRequester across recompositions, so the one attached to the
    // input field is the one that receives the focus request.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once, when the sheet enters composition, and not again
    // on each query change. The effect runs after composition, once the requester is attached to
    // the field.
    LaunchedEffect(Unit) { requester.requestFocus() }

    CompactSheetScaffold(
        onClose = { onAction(TrackPickAction.DismissAction) },
        modifier = Modifier.testTag("ui-shell:compact-track-pick"),
        height = CompactSheetHeight.FullScreen,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = spacing.space16,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
        ) {
            TangleText(
                text = uiModel.title,
                modifier = Modifier.semantics { heading() },
                style = TangleDesignSystem.typography.titleLarge,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
            )
            TangleText(
                text = uiModel.subtitle,
                style = TangleDesignSystem.typography.bodyMedium(),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
            // The field is controlled. It shows uiModel.query, and each edit only emits
            // QueryChangeAction, so typed text appears only after the caller feeds the new query
            // back. Clearing sends the same action with an empty string.
            TangleInputText(
                value = uiModel.query,
                onValueChange = { query -> onAction(TrackPickAction.QueryChangeAction(query)) },
                onClear = { onAction(TrackPickAction.QueryChangeAction("")) },
                placeholder = uiModel.placeholder,
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ui-shell:compact-track-pick:query"),
                focusRequester = requester,
                accessibleLabel = uiModel.title,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Search,
                ),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The corner radius of 4dp is half the 8dp size, so the clipped box is a round
                // dot.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(DesignColors.LightTheme.LightTertiary.tone1),
                )
                TangleText(
                    text = uiModel.hint,
                    style = TangleDesignSystem.typography.labelSmall(),
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
            // The message row is composed only when message is non-null, with 16-step spacing
            // above and below it.
            uiModel.message?.let { message ->
                TangleText(
                    text = message,
                    modifier = Modifier.padding(vertical = spacing.space16),
                    style = TangleDesignSystem.typography.bodyMedium(),
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }
        }
        // weight(1f) gives the list the height left over below the header, so only the rows
        // scroll.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = spacing.space8),
        ) {
            // Rows are keyed by row.key, so item state follows a row when the list changes order.
            // Compose requires these keys to be unique within the list.
            items(
                items = uiModel.rows,
                key = { row: TrackPickRowUiModel -> row.key },
            ) { row: TrackPickRowUiModel ->
                TrackPickRow(row, onAction, artwork)
            }
        }
    }
}

/**
 * Lays out one result row with a 48dp artwork box that toggles playback, a title with an optional
 * secondary line, and an optional badge at the end. Tapping anywhere else on the row sends
 * PickAction for the same key.
 */
@Suppress("LongMethod")
@Composable
private fun TrackPickRow(
    row: TrackPickRowUiModel,
    onAction: (TrackPickAction) -> Unit,
    artwork: @Composable (trackId: String, modifier: Modifier) -> Unit,
) {
    val spacing: SpacingScale = TangleDesignSystem.spacing

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .tangleClickable(onClick = { onAction(TrackPickAction.PickAction(row.key)) })
            .semantics(mergeDescendants = false) { role = Role.Button }
            .padding(horizontal = spacing.space16, vertical = spacing.space8)
            .then(if (row.rejected) Modifier.alpha(0.45f) else Modifier)
            .testTag(CompactTrackPickKeys.rowKey(row.key)),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The artwork box has its own click handler, separate from the row's, and sends
        // TogglePlayAction with the row key.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium()))
                .tangleClickable(
                    onClick = {
                        onAction(TrackPickAction.TogglePlayAction(row.key))
                    },
                )
                .semantics {
                    role = Role.Button
                    // The label follows the play state. For a row titled "Intro" that is playing,
                    // it reads "Pause Intro"; otherwise it reads "Play Intro".
                    contentDescription = if (row.playing) {
                        "Pause ${row.title}"
                    } else {
                        "Play ${row.title}"
                    }
                }
                .testTag(CompactTrackPickKeys.playKey(row.key)),
            contentAlignment = Alignment.Center,
        ) {
            // The artwork fills the box and is drawn first, so the play or pause icon is centered
            // on top of it. The icon has no description of its own because the box semantics
            // already announce the action.
            artwork(row.key, Modifier.fillMaxSize())
            TangleIcon(
                icon = if (row.playing) AppIcons.pauseFill() else AppIcons.playFill(),
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.LightTheme.LightPrimary.tone1,
            )
        }
        // weight(1f) lets the text column take the width that remains, so it shrinks before the
        // badge does.
        Column(modifier = Modifier.weight(1f)) {
            // The title is held to one line and ends in an ellipsis, which keeps the row height
            // near its 64dp minimum.
            TangleText(
                text = row.title,
                style = TangleDesignSystem.typography.titleSmall,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The secondary line is shown only when present, and it is also cut to one line.
            row.secondary?.let { secondary ->
                TangleText(
                    text = secondary,
                    style = TangleDesignSystem.typography.labelSmall(),
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge is placed after the weighted column, so it keeps its natural width at the
        // row's end, and it is omitted when null.
        row.badge?.let { badge ->
            TangleText(
                text = badge,
                style = TangleDesignSystem.typography.labelSmall(),
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
        }
    }
}
