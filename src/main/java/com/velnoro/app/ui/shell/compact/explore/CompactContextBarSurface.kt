package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.LocalReducedMotion
import com.velnoro.p3.ui.designsystem.tokens.color.icon.IconColors
import com.velnoro.p3.ui.designsystem.tokens.color.text.TextColors
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListBadge

@Composable
fun CompactChangesCardSlot(
    uiModel: CompactContextBarUiModel,
    onEvent: (ExploreAction) -> Unit,
    modifier: Modifier = Modifier,
    sourceLabel: String? = null,
) {
    // An explicit changes message wins over the summary and is flagged true; the summary is shown
    // only when enabled and present, flagged false.
    val content = uiModel.changesMessage?.let { ChangesCardContent(it, true) }
        ?: if (uiModel.showChangesSummary && uiModel.changesSummary != null) {
            ChangesCardContent(describeChanges(uiModel.changesSummary, sourceLabel), false)
        } else {
            null
        }
    // Holds on to the last non-null content.
    val holder = remember { LibraryActionHolder() }
    // Retaining only non-null content lets the exit animation keep drawing the last card after
    // content turns null, instead of collapsing to an empty slot mid-animation.
    if (content != null) {
        holder.retain(content)
    }
    AnimatedVisibility(
        visible = content != null,
        enter = enterTransition(LocalReducedMotion.current),
        exit = exitTransition(LocalReducedMotion.current),
    ) {
        // The holder is passed alongside the possibly-null content so the slot can fall back to
        // the retained value while animating out.
        ChangesCardSlotContent(content, holder, modifier, onEvent, this)
    }
}

@Composable
private fun CompactContextBarTitleRow(
    title: String,
    titleSuffix: String?,
    showSharedBadge: Boolean,
    onTitleClick: () -> Unit,
    onSortClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taking the remaining width keeps the sort button pinned to the trailing edge however
        // long the title is.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, false) lets the title group shrink to fit but not stretch, so the shared
            // badge sits right after the text rather than at the far edge.
            Row(
                modifier = Modifier
                    .weight(1f, false)
                    .tangleClickable(label = "Show details", onClick = onTitleClick)
                    .testTag("compact-context-bar-title"),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the title ellipsizes; the suffix keeps its full width, so a long title is
                // truncated before the suffix is.
                TangleText(
                    text = title,
                    modifier = Modifier.weight(1f, false),
                    style = TangleDesignSystem.typography.titleSmall,
                    color = TextColors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (titleSuffix != null) {
                    TangleText(
                        text = titleSuffix,
                        style = TangleDesignSystem.typography.titleSmall,
                        color = TextColors.secondary,
                        maxLines = 1,
                    )
                }
            }
            if (showSharedBadge) {
                SharedListBadge()
            }
        }
        // The visible box is 24dp, and compactHitArea is applied after the click modifier to
        // adjust the touch target without changing the icon's layout size.
        Box(
            modifier = Modifier
                .size(24.dp)
                .tangleIconClickable(onClick = onSortClick)
                .compactHitArea()
                .testTag("compact-context-bar-sort-options"),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                AppIcons.Sort,
                "Sort and options",
                size = TangleIconSize.Icon24,
                tint = IconColors.secondary,
            )
        }
    }
}
