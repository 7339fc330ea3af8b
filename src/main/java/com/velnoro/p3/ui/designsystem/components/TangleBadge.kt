package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Badge heights: XSmall inside table rows, Medium beside page titles. */
enum class TangleBadgeSize {
    XSmall,
    Small,
    Medium,
}

/** The status dot a badge may lead with. */
enum class TangleBadgeDotTone {
    Success,
    Warning,
}

/** The tint of a badge's leading icon. */
enum class TangleBadgeIconTone {
    Default,
}

/**
 * A short label in a pill, optionally led by a status dot or an icon. Callers name the text
 * [label] or [text]; [outlined] draws a border instead of the fill.
 */
@Composable
fun TangleBadge(
    label: String? = null,
    modifier: Modifier = Modifier,
    size: TangleBadgeSize = TangleBadgeSize.Small,
    dotTone: TangleBadgeDotTone? = null,
    dot: Boolean = true,
    leadingIcon: ImageVector? = null,
    iconTone: TangleBadgeIconTone = TangleBadgeIconTone.Default,
    iconModifier: Modifier = Modifier,
    outlined: Boolean = false,
    text: String? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val shape = RoundedCornerShape(TangleDesignSystem.radii.pill)
    val style = when (size) {
        TangleBadgeSize.XSmall -> typography.uiXxsMedium
        TangleBadgeSize.Small -> typography.uiXsMedium
        TangleBadgeSize.Medium -> typography.uiSmMedium
    }
    val iconSize = when (size) {
        TangleBadgeSize.XSmall -> spacing.space10
        TangleBadgeSize.Small -> spacing.space12
        TangleBadgeSize.Medium -> spacing.space16
    }
    Row(
        modifier = modifier
            .then(
                if (outlined) {
                    Modifier.border(TangleDesignSystem.strokes.thin, DesignColors.Border.Neutral.primary, shape)
                } else {
                    Modifier.background(DesignColors.ContrastTheme.ContrastPrimary.tone5, shape)
                }
            )
            .padding(
                horizontal = if (size == TangleBadgeSize.XSmall) spacing.space4 else spacing.space6,
                vertical = if (size == TangleBadgeSize.Medium) spacing.space2 else spacing.space0,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot && dotTone != null) {
            androidx.compose.foundation.layout.Box(
                Modifier
                    .size(spacing.space6)
                    .background(
                        when (dotTone) {
                            TangleBadgeDotTone.Success -> DesignColors.ContrastTheme.ContrastTertiary.tone1
                            TangleBadgeDotTone.Warning -> DesignColors.ContrastTheme.ContrastBackground.tone1
                        },
                        CircleShape,
                    )
            )
        }
        if (leadingIcon != null) {
            TangleIcon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = iconModifier.size(iconSize),
                tint = when (iconTone) {
                    TangleBadgeIconTone.Default -> DesignColors.Icon.Neutral.secondary
                },
            )
        }
        TangleText(
            text = label ?: text.orEmpty(),
            style = style,
            color = DesignColors.Text.Neutral.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
