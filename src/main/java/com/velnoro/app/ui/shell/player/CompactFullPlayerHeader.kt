/*
 * Builds the top bar of the compact full player: a close button on the left, a centred "from
 * <label>" line that can open the queue's source item, and a trailing spacer. toHeaderData turns a
 * PlaybackQueue into the CompactPlayingFrom the composable reads. The composable takes the shell
 * host state and the open-item callback from composition locals. Tapping the label closes the
 * modal, then opens the item.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnoro.p3.playback.queue.PlaybackQueue
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.mobile.ui.shell.host.LocalOpenItem
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.mobile.ui.shell.host.LocalShellHostState

/**
 * Used for the close button, the row's minimum height and the trailing spacer, so the button and
 * spacer always have the same width.
 */
private val buttonSize: Dp = 48.dp

/** Returns null when the queue has no non-blank label. */
fun toHeaderData(queue: PlaybackQueue?): CompactPlayingFrom? {
    // A null queue or a blank label returns null even when scopeItemId is set; for example, label
    // "  " with scopeItemId "a1" gives null, and the header then shows no text.
    val label = queue?.label?.takeIf(String::isNotBlank) ?: return null
    // A blank scopeItemId becomes null here, which later turns off the label's tap target.
    return CompactPlayingFrom(
        label = label,
        scopeItemId = queue.scopeItemId?.takeIf(String::isNotBlank),
    )
}

@Composable
fun CompactFullPlayerHeader(playingFrom: CompactPlayingFrom?, modifier: Modifier = Modifier) {
    // Both locals may be null; with no host state, the safe calls make closing a no-op.
    val shellHostState = LocalShellHostState.current
    val onOpenInLibrary = LocalOpenItem.current
    val targetItemId = playingFrom?.scopeItemId
    // The label is tappable only when there is data, a scope id and a handler; if any one is
    // missing, the else branch adds no click.
    val canOpenQueue = playingFrom != null && targetItemId != null && onOpenInLibrary != null
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = buttonSize)
            .padding(horizontal = TangleDesignSystem.spacing.horizontal())
            .testTag("ui-shell:shell:full-player:header"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // iconSize is passed in dp units as an Int and converted inside the button.
        FullPlayerHeaderButton(
            vector = PlayerIcons.chevronDown,
            iconSize = 26,
            description = "Close player",
            onClick = { shellHostState?.closeModal() },
            testTag = "ui-shell:shell:full-player:close",
        )
        // weight(1f) with a zero minimum width lets the column shrink, so a long label is
        // ellipsized rather than pushing the spacer off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(min = 0.dp)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.button))
                .then(
                    if (canOpenQueue) {
                        // The modal is closed before onOpenInLibrary runs, so the item opens with
                        // the player already dismissed.
                        Modifier
                            .tangleClickable(
                                role = Role.Button,
                                onClick = {
                                    shellHostState?.closeModal()
                                    onOpenInLibrary(targetItemId)
                                },
                            )
                            .semantics(mergeDescendants = true) {
                                // mergeDescendants folds the child text into one node, and this
                                // text replaces it for screen readers; for example, label "Mix" is
                                // read as "Playing from Mix. Open in Library".
                                contentDescription = "Playing from ${playingFrom.label}. Open in Library"
                            }
                    } else {
                        // Without a tap target, the text is still merged into one semantics node,
                        // but it has no button role or custom description.
                        Modifier.semantics(mergeDescendants = true) {}
                    },
                )
                .testTag("ui-shell:shell:full-player:playing-from"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // With null data the column stays empty but keeps its 44dp minimum height.
            playingFrom?.let { queueSnapshot ->
                TangleText(
                    text = playingFromLabel(queueSnapshot.label),
                    style = TangleDesignSystem.typography.label().copy(
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    ),
                    color = LibraryColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Matches the close button's width so the weighted label column is centred in the row.
        Spacer(Modifier.size(buttonSize))
    }
}

/**
 * Only "from " gets the secondary colour and normal weight; the label keeps the outer style, so
 * "Road Trip" renders as "from Road Trip".
 */
private fun playingFromLabel(label: String): AnnotatedString = buildAnnotatedString {
    withStyle(
        SpanStyle(
            color = LibraryColors.textSecondary,
            fontWeight = FontWeight.Normal,
        ),
    ) {
        append("from ")
    }
    append(label)
}

@Composable
private fun FullPlayerHeaderButton(
    vector: ImageVector,
    iconSize: Int,
    description: String,
    onClick: () -> Unit,
    testTag: String,
) {
    // The description is set on the Box, and the icon's is null, so the button is announced only
    // once.
    Box(
        modifier = Modifier
            .size(buttonSize)
            .clip(CircleShape)
            .clickableNoIndication(onClick = onClick)
            .semantics { contentDescription = description }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // With iconSize 26, the icon is 26dp, centred in the 48dp circular hit area.
        TangleIcon(
            vector = vector,
            contentDescription = null,
            modifier = Modifier.size(iconSize.dp),
            tint = LibraryColors.textPrimary,
        )
    }
}
