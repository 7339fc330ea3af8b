/*
 * Renders the sidebar's account row: a thin divider above a clickable, hover-aware row that holds
 * an avatar or sign-in icon, an optional name and secondary line, and a trailing settings icon or
 * sync progress indicator. AccountFooter keeps one MutableInteractionSource shared by hoverable
 * and clickable, so a single hover state drives both the row's background tone and its trailing
 * icon. AccountFooterAvatar stacks an optional image over initials or a user icon inside a clipped
 * circle, and takes a size so it can be reused outside the footer. applyProgressSemantics copies
 * the sync state into accessibility progress info on the merged row, separately from what is
 * drawn.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.sync.collection.CollectionSyncState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleNotificationProgressAppearance
import com.velnoro.p3.ui.designsystem.components.TangleProgressIndicator
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.components.RemoteOrFileImage

/**
 * Sidebar account footer.
 */
@Composable
fun AccountFooter(
    ui: AccountFooterUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = false,
    /**
     * Optional avatar painter. When provided it is rendered as the circle fill
     * (clipped to the circle).
     */
    avatar: Painter? = null,
    syncState: CollectionSyncState = CollectionSyncState.Idle,
    /**
     * Optional override for the secondary line (defaults to [AccountFooterUi.subtitle]).
     */
    subtitle: String? = null,
    /** The sidebar's narrow form: the avatar (and the sync indicator) without the name. */
    collapsed: Boolean = false,
) {
    // The same source is handed to both hoverable and clickable below, so hover seen by either
    // feeds isHovered; remember keeps it across recompositions so the hover state is not lost.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Active and hovered rows share the tone2 fill; only an inactive, unhovered row uses tone1.
    val background = when {
        isActive || isHovered -> DesignColors.ContrastTheme.ContrastPrimary.tone2
        else -> DesignColors.ContrastTheme.ContrastPrimary.tone1
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Full-width 1dp divider drawn above the row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(DesignColors.AccentTheme.AccentPrimary.tone3)
        )

        // Modifier order matters here: the outer padding comes before clip and background, so the
        // highlight is inset 8dp from the sidebar edges, and the inner padding after semantics
        // spaces the content inside the highlight. With indication null the background swap is the
        // only hover or press feedback, and mergeDescendants makes assistive tools treat the whole
        // row as one button carrying the progress info.
        Row(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(background)
                .hoverable(interactionSource)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick
                )
                .semantics(mergeDescendants = true) { applyProgressSemantics(syncState = syncState, receiver = this) }
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .testTag("AccountFooter"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A signed-out row shows the sign-in icon even when an avatar painter is passed in.
            if (ui.isSignedIn) {
                AccountFooterAvatar(
                    name = ui.name,
                    avatarUrl = ui.avatarUrl,
                    painter = avatar
                )
            } else {
                // Fixed 20dp size keeps the signed-out icon the same width as the trailing icon.
                Icon(
                    imageVector = AppIcons.signIn,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DesignColors.Content.Neutral.tone4
                )
            }

            // When collapsed the text column is skipped entirely, so the trailing icon sits right
            // after the avatar; otherwise weight(1f) takes the spare width and pushes the trailing
            // icon to the row's end.
            if (!collapsed) Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Signed-in names get the larger bodyLarge style and tone1, while the signed-out
                // label is smaller and uses tone4; both are cut to one line with an ellipsis.
                TangleText(
                    ui.displayName,
                    style = if (ui.isSignedIn) {
                        TangleDesignSystem.typography.bodyLarge
                    } else {
                        TangleDesignSystem.typography.bodySmall
                    },
                    color = if (ui.isSignedIn) {
                        DesignColors.DarkTheme.DarkPrimary.tone1
                    } else {
                        DesignColors.DarkTheme.DarkPrimary.tone4
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The subtitle parameter wins over ui.subtitle; when both are null no second line
                // is drawn at all.
                val secondary = subtitle ?: ui.subtitle
                if (secondary != null) {
                    // An inactive membership switches the secondary line to the tertiary tone2
                    // colour.
                    TangleText(
                        text = secondary,
                        style = TangleDesignSystem.typography.bodySmall,
                        color = if (ui.membershipInactive) {
                            DesignColors.DarkTheme.DarkTertiary.tone2
                        } else {
                            DesignColors.DarkTheme.DarkPrimary.tone6
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The settings icon takes precedence over the sync indicator, so while a signed-in row
            // is hovered or active the spinner is hidden, though the row's semantics still report
            // progress. A signed-out row never shows the settings icon and keeps showing sync
            // progress on hover.
            if (ui.isSignedIn && (isActive || isHovered)) {
                Icon(
                    imageVector = AppIcons.slidersHorizontal,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DesignColors.Content.Neutral.tone4
                )
            } else if (syncState.isActive) {
                // Only InProgress carries a progress value; every other active state passes 0f
                // here.
                TangleProgressIndicator(
                    appearance = if (syncState.isIndeterminate) {
                        TangleNotificationProgressAppearance.Indeterminate
                    } else {
                        TangleNotificationProgressAppearance.Determinate
                    },
                    progress = (syncState as? CollectionSyncState.InProgress)?.progress ?: 0f,
                    size = 24.dp,
                )
            }
        }
    }
}

/**
 * Shared circular avatar. Shows [painter] when provided, otherwise the image at [avatarUrl];
 * underneath, the initials of [name] or a user icon.
 */
@Composable
fun AccountFooterAvatar(
    name: String?,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    size: AccountAvatarSize = AccountAvatarSize.Footer,
) {
    // A blank URL counts as no avatar; hasAvatar only chooses the circle's fill tone, not what is
    // drawn.
    val hasAvatar = painter != null || !avatarUrl.isNullOrBlank()
    Box(
        modifier = modifier
            .size(size.diameter)
            .clip(CircleShape)
            .background(
                if (hasAvatar) {
                    DesignColors.ContrastTheme.ContrastPrimary.tone9
                } else {
                    DesignColors.ContrastTheme.ContrastPrimary.tone8
                }
            )
            .border(width = 1.dp, color = Color.White.copy(alpha = 0.08f), shape = CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Splits the trimmed name on runs of whitespace, drops blank parts and uppercases the
        // first letter of at most two words: "  ada  lovelace byron " becomes AL, and a null or
        // blank name gives an empty string.
        val initials = name
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotBlank() }
            ?.take(2)
            ?.joinToString("") { part -> part.first().uppercase() }
            .orEmpty()

        // The Page size uses titleLarge for the initials; every other size uses labelLarge.
        if (initials.isNotEmpty()) {
            TangleText(
                initials,
                style = if (size == AccountAvatarSize.Page) {
                    TangleDesignSystem.typography.titleLarge
                } else {
                    TangleDesignSystem.typography.labelLarge
                },
                color = DesignColors.DarkTheme.DarkPrimary.tone1
            )
        } else {
            // The icon size comes from the chosen AccountAvatarSize, so it scales with the circle.
            Icon(
                imageVector = AppIcons.user,
                contentDescription = null,
                modifier = Modifier.size(size.iconSize),
                tint = DesignColors.DarkTheme.DarkPrimary.tone1
            )
        }

        // The image is drawn after the initials so it covers them, and fillMaxSize inside the
        // clipped box keeps it within the circle; painter takes priority over avatarUrl when both
        // are given.
        if (painter != null) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (!avatarUrl.isNullOrBlank()) {
            // Crop fills the circle without distortion.
            RemoteOrFileImage(
                item = ImageItem.RemoteUrlItem(avatarUrl),
                modifier = Modifier.fillMaxSize(),
                scale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Leaves the receiver untouched when the sync is not active, so an idle row reports no progress at
 * all.
 */
private fun applyProgressSemantics(syncState: CollectionSyncState, receiver: SemanticsPropertyReceiver) {
    if (!syncState.isActive) return
    // InProgress reports its progress against the range 0 to 1, for example 0.4f as 40 percent.
    val rangeInfo = when (syncState) {
        is CollectionSyncState.InProgress -> ProgressBarRangeInfo(
            current = syncState.progress,
            range = 0f..1f
        )
        CollectionSyncState.Indeterminate -> ProgressBarRangeInfo.Indeterminate
        // The when must cover every state, so Idle is mapped to Indeterminate here as well.
        CollectionSyncState.Idle -> ProgressBarRangeInfo.Indeterminate
    }
    // The receiver is the semantics scope of the footer row, so the value lands on the merged
    // button node.
    receiver.progressBarRangeInfo = rangeInfo
}
