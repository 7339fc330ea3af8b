package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import org.jetbrains.compose.resources.stringResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.button_loading

/**
 * Picks what the row draws before its text column. Loading also mutes the text colours, hides any
 * trailing icon and adds indeterminate progress semantics.
 */
enum class TangleListItemLeading {
    Icon,
    Source,
    Loading,
    None,
}

/**
 * Picks the icon drawn after the text column. Chevron and External are both hidden while the
 * leading slot is Loading.
 */
enum class TangleListItemTrailing {
    Chevron,
    External,
    None,
}

/**
 * Renders one row with an optional leading visual, a weighted text column and an optional trailing
 * icon. The icon parameter is only read when leading is Icon, and sourceKind only when leading is
 * Source. Hover state feeds the background colour, and a non-null onClick turns the whole row into
 * a single clickable button.
 */
@Composable
fun TangleListItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: TangleListItemLeading = TangleListItemLeading.Icon,
    icon: ImageVector = AppIcons.placeholder(),
    sourceKind: SourceKind? = null,
    trailing: TangleListItemTrailing = TangleListItemTrailing.Chevron,
    subtitleColor: Color? = null,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    destructive: Boolean = false,
) {
    val theme = TangleDesignSystem.spacing
    // Remembered so the same source survives recomposition. hoverable writes hover interactions
    // into it, and collectIsHoveredAsState reads them back as state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val hasSubtitle = subtitle != null
    val isLoading = leading == TangleListItemLeading.Loading
    // Only hover changes the background. The selected flag affects the icon tint and title colour,
    // never the background.
    val backgroundColor = when {
        hovered -> DesignColors.Background.Interactive.hovered
        else -> DesignColors.Background.Interactive.rest
    }
    // Resolved here in composable scope because stringResource is composable. The semantics block
    // below is not composable and cannot call it.
    val loadingLabel = stringResource(Res.string.button_loading)

    Row(
        modifier = modifier
            .background(backgroundColor)
            .hoverable(interaction)
            .then(
                if (onClick != null) {
                    Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .tangleClickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = onClick != null) {
                if (onClick != null) {
                    role = Role.Button
                }
                // Announce the indeterminate loading state to accessibility services.
                if (isLoading) {
                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                    stateDescription = loadingLabel
                }
            }
            .padding(
                horizontal = theme.space16,
                vertical = if (hasSubtitle) theme.space12 else theme.space16,
            ),
        horizontalArrangement = Arrangement.spacedBy(theme.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (leading) {
            TangleListItemLeading.Icon -> {
                TangleIcon(
                    icon = icon,
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = if (selected) DesignColors.Icon.Accent.primary else DesignColors.Icon.Neutral.primary,
                )
            }

            TangleListItemLeading.Source -> {
                // A Source row with a null sourceKind emits nothing here. Because spacedBy only
                // spaces children that are actually emitted, the text then starts at the padding
                // with no space8 gap.
                if (sourceKind != null) {
                    TangleSourceIcon(
                        kind = sourceKind,
                        modifier = Modifier.size(SizeTokens.IconSizes.size24),
                        appearance = TangleSourceIconAppearance.Branded,
                    )
                }
            }

            TangleListItemLeading.Loading -> {
                ListItemLoadingIcon()
            }

            TangleListItemLeading.None -> Unit
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(min = theme.space2),
            verticalArrangement = Arrangement.spacedBy(if (hasSubtitle) theme.space2 else theme.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.titleStyle(),
                color = if (isLoading) DesignColors.Text.Primary.muted else if (destructive) {
                    DesignColors.Text.Danger.primary
                } else if (selected) {
                    DesignColors.Text.Accent.regular
                } else {
                    DesignColors.Text.Primary.regular
                },
                maxLines = 2,
            )

            if (hasSubtitle) {
                TangleText(
                    text = subtitle ?: "",
                    style = TangleDesignSystem.typography.subtitleStyle(),
                    color = if (isLoading) DesignColors.Text.Primary.muted else subtitleColor ?: DesignColors.Text.Secondary.regular,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        when (trailing) {
            // Trailing icons are suppressed while loading, so the spinner is the only icon shown.
            TangleListItemTrailing.Chevron -> if (!isLoading) {
                TangleIcon(icon = AppIcons.caretRight(), contentDescription = null, size = TangleIconSize.Icon20, tint = DesignColors.Icon.Neutral.secondary)
            }

            TangleListItemTrailing.External -> if (!isLoading) {
                TangleIcon(
                    icon = AppIcons.arrowSquareOut(),
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = DesignColors.Icon.Neutral.secondary,
                )
            }
            TangleListItemTrailing.None -> Unit
        }
    }
}

@Composable
private fun ListItemLoadingIcon() {
    // The transition runs only while this composable is in composition, which happens only for
    // Loading rows.
    val transition = rememberInfiniteTransition(label = "list-item-loading-spinner")
    // Linear easing from 0 to 360 over 1000 ms gives one full turn per second at constant speed.
    // Since 360 degrees looks the same as 0, each restart is seamless.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_000, easing = LinearEasing),
        ),
        label = "list-item-loading-spinner-rotation",
    )

    TangleIcon(
        icon = AppIcons.circleNotch(),
        contentDescription = null,
        size = TangleIconSize.Icon20,
        tint = DesignColors.Icon.Neutral.tertiary,
        modifier = Modifier.graphicsLayer { rotationZ = rotation },
    )
}
