/*
 * Renders a usage-data disclosure: an intro sentence, two bordered lists contrasting what is
 * collected with what never is, and a link-style button that reports clicks through a callback.
 * UsageDataDisclosureContent picks a stacked or side-by-side layout from LocalShellChrome and
 * passes each list, with its icon and tint, to UsageDataDisclosureColumn. That column draws the
 * border, the title and one icon-plus-text row per string. The only state read is the composition
 * local, and the two top-level text lists are shared by both layouts.
 */
package com.velnoro.p3.ui.shell.privacy

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Shown under the success-tinted check icon in list order; an empty list would leave only the
 * title inside its box.
 */
val usageItems = listOf(
    "Features you use in Tangle",
    "Actions you take in Tangle",
    "Screens you visit in Tangle",
    "App and OS version",
)

/**
 * Shown under the danger-tinted prohibit icon in list order.
 */
val dataTypeItems = listOf(
    "Your music library",
    "Your playlists",
    "Your listening history",
    "Your identity",
)

/**
 * Navigation stays with the caller, because onPrivacyPolicyClick is only forwarded to the button.
 * modifier is applied to the outer column ahead of fillMaxWidth, while privacyPolicyButtonModifier
 * reaches only the button, so the button can be styled or tagged on its own.
 */
@Composable
fun UsageDataDisclosureContent(
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
    privacyPolicyButtonModifier: Modifier = Modifier,
) {
    // Intro, lists and button are spaced 16 tokens apart and aligned to the start edge.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = "Collecting usage data lets us work on the features you need, at a faster pace.",
            style = TangleDesignSystem.typography.uiMdRegular,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        // Compact chrome stacks the two sections; wider layouts place them side by side
        if (LocalShellChrome.current == ShellChrome.Compact) {
            // Each block here repeats the title, list, icon and tint of the side-by-side branch,
            // so any change to one branch must be mirrored in the other.
            UsageDataDisclosureColumn(
                title = "We’ll collect usage data",
                items = usageItems,
                icon = AppIcons.checkCircle(),
                iconColor = DesignColors.Text.Status.success,
                modifier = Modifier.fillMaxWidth(),
            )
            UsageDataDisclosureColumn(
                title = "We’ll never collect",
                items = dataTypeItems,
                icon = AppIcons.prohibit(),
                iconColor = DesignColors.Text.Status.danger,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // The two weights split whatever width is left after the 8-token gap in a 3:2 ratio.
            // For example, 500 units left gives 300 to the collected list and 200 to the never
            // list. Top alignment lets the boxes differ in height.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                UsageDataDisclosureColumn(
                    title = "We’ll collect usage data",
                    items = usageItems,
                    icon = AppIcons.checkCircle(),
                    iconColor = DesignColors.Text.Status.success,
                    modifier = Modifier.weight(3f),
                )
                UsageDataDisclosureColumn(
                    title = "We’ll never collect",
                    items = dataTypeItems,
                    icon = AppIcons.prohibit(),
                    iconColor = DesignColors.Text.Status.danger,
                    modifier = Modifier.weight(2f),
                )
            }
        }
        // This is a small brand-toned link with no leading icon and arrowSquareOut as the trailing
        // icon.
        TangleButton(
            text = "Privacy policy",
            onClick = onPrivacyPolicyClick,
            modifier = privacyPolicyButtonModifier,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Brand,
            leadingIcon = null,
            trailingIcon = AppIcons.arrowSquareOut(),
        )
    }
}

/**
 * Draws one bordered card: a bold title, then one row per item. The caller's modifier comes before
 * border and padding, so a weight or width from the caller sizes the outer box. The border is
 * drawn at that edge, with the 24 by 16 padding inside it.
 */
@Composable
internal fun UsageDataDisclosureColumn(
    title: String,
    items: List<String>,
    icon: ImageVector,
    iconColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .border(
                width = TangleDesignSystem.strokes.thin,
                color = DesignColors.AccentTheme.AccentPrimary.tone3,
                shape = RoundedCornerShape(TangleDesignSystem.radii.medium),
            )
            .padding(
                horizontal = TangleDesignSystem.spacing.space24,
                vertical = TangleDesignSystem.spacing.space16,
            ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.uiMdBold,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        // Items use tighter 8-token spacing than the 16-token gap between title and list, which
        // groups them under the title.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
                    verticalAlignment = Alignment.Top,
                ) {
                    // contentDescription is null, so accessibility services read only the item
                    // text beside each icon.
                    TangleIcon(
                        imageVector = icon,
                        contentDescription = null,
                        size = TangleIconSize.Icon24,
                        tint = iconColor,
                    )
                    // weight(1f) gives the text all width left after the icon and gap, so long
                    // strings wrap rather than push the icon aside. Top alignment keeps the icon
                    // level with the first line.
                    TangleText(
                        text = item,
                        modifier = Modifier.weight(1f),
                        style = TangleDesignSystem.typography.uiMdRegular,
                        color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                }
            }
        }
    }
}
