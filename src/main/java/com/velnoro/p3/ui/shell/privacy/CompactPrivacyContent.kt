/*
 * Renders a compact privacy panel as a column of rounded cards: a usage-data switch, a "We
 * collect" group, a "We never collect" group of rows separated by inset dividers, and a tappable
 * privacy policy row. The composable holds no state of its own. The switch shows the `checked`
 * parameter and reports changes only through `onCheckedChange`, so the caller must store the new
 * value for the switch to move. The private card, title, row and divider helpers share the design
 * system's spacing, radius and color tokens, so every group looks alike.
 */
package com.velnoro.p3.ui.shell.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Compact privacy summary: usage-data switch, what is and isn't collected, and a link to the privacy policy.
 */
@Composable
fun CompactPrivacyContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
    checkboxTestTag: String? = null,
    privacyPolicyModifier: Modifier = Modifier,
) {
    // Read once and reused for the column gap, the switch padding and the spacer below.
    val spacing = TangleDesignSystem.spacing

    // The caller's modifier comes before `fillMaxWidth`, so any padding or size it carries is
    // applied first. Items sit `space8` apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        CompactPrivacyCard {
            // `enabled` is fixed to true, so the switch is always interactive. When
            // `checkboxTestTag` is null, the switch is left without a test tag.
            TangleInputOption(
                type = TangleInputOptionType.Switch,
                label = "Share anonymous usage data",
                checked = checked,
                onChange = onCheckedChange,
                modifier = Modifier.padding(horizontal = spacing.space12, vertical = spacing.space8),
                description = "Helps us work on the features you need, faster.",
                enabled = true,
                testTag = checkboxTestTag,
            )
        }

        // Each group title is marked as an accessibility heading, so screen readers can jump
        // between the two groups.
        CompactPrivacyGroupTitle("We collect")
        // This card holds a single row, so it needs no divider.
        CompactPrivacyCard {
            CompactPrivacyRow(
                text = "App usage data",
                icon = AppIcons.instance.clock(),
                tint = DesignColors.LightTheme.LightPrimary.instance.tone6,
            )
        }

        // Dividers go only between rows, never after the last one, so three dividers separate
        // these four rows.
        CompactPrivacyGroupTitle("We never collect")
        CompactPrivacyCard {
            CompactPrivacyRow(
                text = "Your entries",
                icon = AppIcons.notePencil(),
                tint = DesignColors.ContrastTheme.ContrastPrimary.instance.tone6,
            )
            CompactPrivacyDivider()
            CompactPrivacyRow(
                text = "A map of your yard",
                icon = AppIcons.globe(),
                tint = DesignColors.ContrastTheme.ContrastPrimary.instance.tone6,
            )
            CompactPrivacyDivider()
            CompactPrivacyRow(
                text = "Location",
                icon = AppIcons.globe(),
                tint = DesignColors.ContrastTheme.ContrastPrimary.instance.tone6,
            )
            CompactPrivacyDivider()
            CompactPrivacyRow(
                text = "Your contact details",
                icon = AppIcons.user(),
                tint = DesignColors.ContrastTheme.ContrastPrimary.instance.tone6,
            )
        }

        // This box adds to the column's spacing. The gap above the policy card is `space8` + the
        // box's `space8` + `space8`, which is three times `space8`.
        Box(modifier = Modifier.height(spacing.space8))

        CompactPrivacyCard {
            // `privacyPolicyModifier` starts the chain, so a caller's tags or semantics cover the
            // whole row. `clickable` comes before `padding`, so the ripple and touch area include
            // the padded edges. `heightIn(min = 48.dp)` keeps the tap target at least 48dp tall.
            Row(
                modifier =
                    privacyPolicyModifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(
                            role = Role.Button,
                            onClick = onPrivacyPolicyClick,
                        )
                        .padding(horizontal = spacing.space16),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // `weight(1f)` gives the label all leftover width, which pushes the icon to the
                // row's end.
                TangleText(
                    text = "Privacy policy",
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                    style = TangleDesignSystem.typography.body,
                    modifier = Modifier.weight(1f),
                )
                // The icon has a null content description and is decorative, so only the row's
                // text is announced.
                TangleIcon(
                    icon = AppIcons.instance.arrowSquareOut(),
                    contentDescription = null,
                    tint = DesignColors.LightTheme.LightPrimary.instance.tone6,
                    size = TangleIconSize.Icon16,
                )
            }
        }
    }
}

/**
 * `clip` comes before `background`, so the fill takes the rounded medium-radius shape. Content is
 * stacked top-to-bottom with no gap, so any separation between rows must come from the rows or
 * dividers themselves.
 */
@Composable
private fun CompactPrivacyCard(content: @Composable () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Shows a group label with a `space4` start inset and a `space8` top padding, which sit on top of
 * the parent column's own gap.
 */
@Composable
private fun CompactPrivacyGroupTitle(text: String) {
    val spacing = TangleDesignSystem.spacing

    TangleText(
        text = text,
        color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        style = TangleDesignSystem.typography.sectionTitle,
        modifier =
            Modifier
                .padding(start = spacing.space4, top = spacing.space8)
                .semantics { heading() },
    )
}

/**
 * Draws one icon-and-label line at least 44dp tall, with `space16` side padding and `space12`
 * between icon and text. The icon is decorative and only the text is spoken. The color of every
 * label is fixed here, while callers choose the icon and its tint.
 */
@Composable
internal fun CompactPrivacyRow(
    text: String,
    icon: ImageVector,
    tint: Color,
) {
    val spacing = TangleDesignSystem.spacing

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // Every row uses the same 16 size, so labels line up across cards.
        TangleIcon(
            icon = icon,
            contentDescription = null,
            tint = tint,
            size = TangleIconSize.Icon16,
        )
        TangleText(
            text = text,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            style = TangleDesignSystem.typography.body,
        )
    }
}

/**
 * The line is as thick as the `strokes.thin` token. Padding is applied before `height` and
 * `background`, so the colored fill starts 44dp in from the card's start edge rather than at the
 * edge itself.
 */
@Composable
internal fun CompactPrivacyDivider() {
    val strokes = TangleDesignSystem.strokes

    // Inset divider that starts after the row's icon column
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 44.dp)
                .height(strokes.thin)
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3),
    )
}
