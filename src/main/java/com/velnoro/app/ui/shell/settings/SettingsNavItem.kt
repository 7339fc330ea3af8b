/*
 * Renders one row of the settings navigation in one of two layouts, chosen by the ambient shell
 * chrome. In compact chrome, SettingsNavItem remaps its arguments and hands them to
 * SettingsCompactNavRow, a taller list row with a status line and a chevron. Otherwise it resolves
 * an effective state from the disabled flag, the click handler and live hover, and looks up colors
 * and typography through settingsNavItemVisuals. The top-level mapping functions turn state,
 * selection and trailing type into tints, source icon appearance and status text. Each call keeps
 * its own remembered interaction source, and rows share no state.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * A sourceKind, when present and showSourceKind is true, takes the leading slot in place of icon.
 * onClick null makes the row non-interactive in both layouts. compactLabel is read only by the
 * compact layout, as fallback status text.
 */
@Composable
fun SettingsNavItem(
    label: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    state: SettingsNavItemState = SettingsNavItemState.Default,
    selected: Boolean = false,
    sourceKind: SourceKind? = null,
    icon: ImageVector = AppIcons.placeholder(),
    activeIcon: ImageVector = AppIcons.placeholderFill(),
    showIcon: Boolean = true,
    showSourceKind: Boolean = true,
    trailingType: SettingsItemTrailingType? = null,
    trailingText: String? = null,
    badge: String? = null,
    contentDescription: String? = null,
    compactLabel: String? = null,
) {
    // Read once per composition, so a chrome change recomposes the row into the other layout.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    if (isCompact) {
        // In the compact layout a Disabled state drops the click handler, and the compact row's
        // selected flag carries "not disabled" rather than the caller's selected argument. The
        // show flags are applied here, so the compact row only checks for null.
        SettingsCompactNavRow(
            title = label,
            fallbackLabel = compactLabel,
            onClick = if (state == SettingsNavItemState.Disabled) null else onClick,
            selected = state != SettingsNavItemState.Disabled,
            sourceKind = if (showSourceKind) sourceKind else null,
            icon = if (showIcon) icon else null,
            trailingType = trailingType,
            trailingText = trailingType?.takeUnless {
                // External is filtered out so it never gets status text here. Other types use the
                // caller's text, or the default label: ConnectedSource with trailingText null
                // yields "Connected".
                it == SettingsItemTrailingType.External
            }?.let { trailingText ?: trailingLabel(it) },
            badge = badge,
            contentDescription = contentDescription,
            modifier = modifier,
        )
        // Returning here keeps the wide layout below from also being emitted.
        return
    }

    val spacing = TangleDesignSystem.spacing
    // Remembered so hover tracking survives recomposition; collectIsHoveredAsState recomposes the
    // row when the pointer enters or leaves.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Both conditions are needed: a Disabled row with a handler, or an enabled row without one, is
    // neither hoverable nor clickable.
    val interactive = onClick != null && state != SettingsNavItemState.Disabled
    // Disabled always wins, live hover only counts for interactive rows, and otherwise the
    // caller's state passes through, so a caller can force Hover. Example: state Default, onClick
    // set, pointer over the row gives Hover; with onClick null it stays Default.
    val resolvedState = when {
        state == SettingsNavItemState.Disabled -> SettingsNavItemState.Disabled
        interactive && hovered -> SettingsNavItemState.Hover
        else -> state
    }
    // Selection is dropped for disabled rows, so the semantics, the active icon and the source
    // icon tint all read as unselected.
    val isSelected = selected && resolvedState != SettingsNavItemState.Disabled
    val visuals = settingsNavItemVisuals(resolvedState, isSelected)

    // clip comes before background so the fill takes the rounded shape, and background comes
    // before padding so the fill covers the horizontal padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(visuals.background)
            .padding(horizontal = spacing.space8)
            .hoverable(interaction, enabled = interactive)
            .then(
                if (interactive && onClick != null) {
                    Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .tangleClickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = false) {
                this.selected = isSelected
                if (resolvedState == SettingsNavItemState.Disabled) disabled()
                if (contentDescription != null) this.contentDescription = contentDescription
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight with fill = false lets this group shrink below the remaining width instead of
        // always filling it. The minimum width keeps it from collapsing to zero.
        Row(
            modifier = Modifier
                .weight(1f, fill = false)
                .widthIn(min = spacing.space1)
                .padding(vertical = spacing.space8),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When showSourceKind is false but sourceKind is set, the generic icon is used if
            // showIcon allows it.
            if (sourceKind != null && showSourceKind) {
                // navItemContentColor returns null for enabled unselected rows, so those rows get
                // no tint override and use the Branded appearance.
                TangleSourceIcon(
                    kind = sourceKind,
                    modifier = Modifier.size(SizeTokens.IconSizes.size20),
                    appearance = navItemIconAppearance(resolvedState, isSelected),
                    tint = navItemContentColor(resolvedState, isSelected),
                )
            } else if (showIcon) {
                // The filled variant marks selection. Because isSelected is false when disabled,
                // disabled rows always show the outline icon.
                val resolvedIcon = if (isSelected) activeIcon else icon
                TangleIcon(
                    icon = resolvedIcon,
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = visuals.icon,
                )
            }

            // The nested weights let a long label ellipsize while the badge next to it stays at
            // full size.
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(min = spacing.space1),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleText(
                    text = label,
                    modifier = Modifier.weight(1f, fill = false),
                    style = visuals.textStyle,
                    color = visuals.text,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge sits at the top of the row rather than centred, so it rides beside the
                // label's upper edge.
                if (badge != null) {
                    TangleBadge(
                        text = badge,
                        modifier = Modifier.align(Alignment.Top),
                        size = TangleBadgeSize.XSmall,
                    )
                }
            }

            if (trailingType != null) {
                if (LocalShellChrome.current == ShellChrome.Compact &&
                    trailingType != SettingsItemTrailingType.External
                ) {
                    TangleText(
                        text = trailingText ?: trailingLabel(trailingType),
                        style = TangleDesignSystem.typography.uiXsRegular,
                        color = when (trailingType) {
                            SettingsItemTrailingType.ConnectedSource -> DesignColors.DarkTheme.DarkTertiary.tone1
                            SettingsItemTrailingType.DisconnectedSource,
                            SettingsItemTrailingType.External,
                            -> DesignColors.DarkTheme.DarkPrimary.tone6
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // Only the type is passed on this path, so trailingText does not reach
                    // SettingsItemTrailing.
                    SettingsItemTrailing(type = trailingType)
                }
            }
        }
    }
}

/**
 * Default status text for rows that give no trailingText. External has no words here; the compact
 * row marks it with the external-link icon instead.
 */
fun trailingLabel(type: SettingsItemTrailingType): String = when (type) {
    SettingsItemTrailingType.ConnectedSource -> "Connected"
    SettingsItemTrailingType.DisconnectedSource -> "Disconnected"
    SettingsItemTrailingType.External -> ""
}

/**
 * Null means no tint override. Disabled is checked before selected, though SettingsNavItem already
 * clears selection for disabled rows.
 */
fun navItemContentColor(state: SettingsNavItemState, selected: Boolean): Color? = when {
    state == SettingsNavItemState.Disabled -> DesignColors.LightTheme.LightPrimary.tone8
    selected -> DesignColors.LightTheme.LightSecondary.tone2
    else -> null
}

/**
 * Only enabled, unselected rows (Default or Hover) get the Branded look; disabled and selected
 * rows use the plain appearance, tinted by navItemContentColor.
 */
fun navItemIconAppearance(
    state: SettingsNavItemState,
    selected: Boolean,
): TangleSourceIconAppearance = when {
    state == SettingsNavItemState.Disabled -> TangleSourceIconAppearance.Default
    selected -> TangleSourceIconAppearance.Default
    else -> TangleSourceIconAppearance.Branded
}

/**
 * Branch order matters, because the first match wins. Disabled overrides everything, and selected
 * Hover must be tested before plain selected. Example: a selected hovered row gets the
 * ContrastSecondary tone6 background, and a selected resting row gets tone5.
 */
@Composable
fun settingsNavItemVisuals(
    state: SettingsNavItemState,
    selected: Boolean,
): SettingsNavItemVisuals {
    val typography = TangleDesignSystem.typography
    return when {
        state == SettingsNavItemState.Disabled -> SettingsNavItemVisuals(
            background = Color.Transparent,
            text = DesignColors.DarkTheme.DarkPrimary.tone8,
            icon = DesignColors.LightTheme.LightPrimary.tone8,
            textStyle = typography.uiSmRegular,
        )

        // If this branch followed the plain selected branch, hover feedback on a selected row
        // would never show.
        selected && state == SettingsNavItemState.Hover -> SettingsNavItemVisuals(
            background = DesignColors.ContrastTheme.ContrastSecondary.tone6,
            text = DesignColors.DarkTheme.DarkPrimary.tone1,
            icon = DesignColors.LightTheme.LightSecondary.tone2,
            textStyle = typography.uiSmMedium,
        )

        selected -> SettingsNavItemVisuals(
            background = DesignColors.ContrastTheme.ContrastSecondary.tone5,
            text = DesignColors.DarkTheme.DarkPrimary.tone1,
            icon = DesignColors.LightTheme.LightSecondary.tone2,
            textStyle = typography.uiSmMedium,
        )

        // Only reached for unselected rows, so hover here lightens the background without
        // switching to the medium text weight.
        state == SettingsNavItemState.Hover -> SettingsNavItemVisuals(
            background = DesignColors.ContrastTheme.ContrastPrimary.tone6,
            text = DesignColors.DarkTheme.DarkPrimary.tone4,
            icon = DesignColors.LightTheme.LightPrimary.tone4,
            textStyle = typography.uiSmRegular,
        )

        else -> SettingsNavItemVisuals(
            background = Color.Transparent,
            text = DesignColors.DarkTheme.DarkPrimary.tone4,
            icon = DesignColors.LightTheme.LightPrimary.tone4,
            textStyle = typography.uiSmRegular,
        )
    }
}

/**
 * Layout used under compact chrome. selected here means enabled: it drives the bright or dimmed
 * title and the disabled semantics.
 */
@Composable
private fun SettingsCompactNavRow(
    title: String,
    fallbackLabel: String?,
    onClick: (() -> Unit)?,
    selected: Boolean,
    sourceKind: SourceKind?,
    icon: ImageVector?,
    trailingType: SettingsItemTrailingType?,
    trailingText: String?,
    badge: String?,
    contentDescription: String?,
    modifier: Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The caller's trailing text wins over fallbackLabel, and blank text counts as missing.
    // Example: with trailingType External, trailingText arrives null, so a non-blank compactLabel
    // becomes the status line.
    val status = (trailingText ?: fallbackLabel)?.takeIf { it.isNotBlank() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (onClick != null) {
                    // The clickable sits before padding, so the whole padded row, at least 56 dp
                    // tall, responds to taps.
                    Modifier.tangleClickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = spacing.space12, vertical = spacing.space8)
            .semantics(mergeDescendants = false) {
                // A row passed as not selected, meaning disabled, is reported as disabled to
                // accessibility services.
                if (!selected) disabled()
                if (contentDescription != null) this.contentDescription = contentDescription
            },
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32 dp tile is emitted only when there is something to show, and a source icon takes
        // precedence over the generic icon.
        if (sourceKind != null || icon != null) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                    .background(DesignColors.ContrastTheme.ContrastPrimary.tone5),
                contentAlignment = Alignment.Center,
            ) {
                if (sourceKind != null) {
                    // Always Branded in this layout, whatever the row's state, because no
                    // state-based appearance reaches this function.
                    TangleSourceIcon(
                        kind = sourceKind,
                        modifier = Modifier.size(SizeTokens.IconSizes.size20),
                        appearance = TangleSourceIconAppearance.Branded,
                    )
                } else if (icon != null) {
                    TangleIcon(
                        icon = icon,
                        contentDescription = null,
                        size = TangleIconSize.Icon20,
                        tint = DesignColors.LightTheme.LightPrimary.tone4,
                    )
                }
            }
        }
        // The full weight fills the leftover width, which pushes the chevron to the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title color is the only visual difference between enabled and disabled rows
                // here.
                TangleText(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = TangleDesignSystem.typography.uiMdRegular,
                    color = if (selected) {
                        DesignColors.DarkTheme.DarkPrimary.tone1
                    } else {
                        DesignColors.DarkTheme.DarkPrimary.tone8
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (badge != null) {
                    TangleBadge(text = badge, size = TangleBadgeSize.XSmall)
                }
            }
            if (status != null) {
                TangleText(
                    text = status,
                    style = TangleDesignSystem.typography.uiXsRegular,
                    color = when (trailingType) {
                        SettingsItemTrailingType.ConnectedSource -> DesignColors.DarkTheme.DarkTertiary.tone1
                        SettingsItemTrailingType.DisconnectedSource -> DesignColors.DarkTheme.DarkTertiary.tone3
                        else -> DesignColors.DarkTheme.DarkPrimary.tone6
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The chevron appears only on tappable rows, so disabled rows show none. External rows get
        // the open-outside arrow instead.
        if (onClick != null) {
            TangleIcon(
                icon = if (trailingType == SettingsItemTrailingType.External) {
                    AppIcons.arrowSquareOut()
                } else {
                    AppIcons.caretRight()
                },
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.LightTheme.LightPrimary.tone6,
            )
        }
    }
}
