/*
 * Draws one advanced filter condition as a single row, with an optional divider above it. A prefix
 * label sits first, then a tappable, weighted column holding the field label and the summary, then
 * an optional remove button. Tapping the column calls onClick. The remove button appears and calls
 * onRemove only when the caller passes a non-null onRemove.
 */
package com.velnoro.app.ui.shell.contextbar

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickableWithDescription
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary

// Row for a single advanced filter condition: label, summary and an optional remove control.
@Composable
internal fun CompactAdvancedConditionRow(
    prefix: String,
    condition: CompactAdvancedCondition,
    showDivider: Boolean,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    testTag: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The divider goes inside the outer column, above the padded row, so the row's padding
        // does not narrow it.
        if (showDivider) CompactFilterSheetDivider()
        // The end padding is 4 and the start padding is 16 because the 48dp remove box adds its
        // own visual inset: a 20dp icon centred in 48dp leaves (48 - 20) / 2 = 14dp on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = TangleDesignSystem.spacing.space16,
                    top = TangleDesignSystem.spacing.space4,
                    end = TangleDesignSystem.spacing.space4,
                    bottom = TangleDesignSystem.spacing.space4
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)
        ) {
            // The 44dp minimum width lines up the condition columns across rows whose prefixes fit
            // in that width. A longer prefix widens only its own row.
            TangleText(
                text = prefix,
                modifier = Modifier.widthIn(min = 44.dp),
                style = TangleDesignSystem.typography.labelStyle,
                color = DarkPrimary.tone6
            )
            // weight(1f) gives this column all width left after the prefix and the remove box. The
            // 48dp minimum height keeps it a full touch target. clip comes before tangleClickable
            // so the press feedback follows the rounded corners. The test tag covers only this
            // tappable area, not the remove button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                    .tangleClickable(
                        onClick = onClick
                    )
                    .testTag(testTag),
                verticalArrangement = Arrangement.Center
            ) {
                // Both lines are limited to one line with an ellipsis, so long labels or summaries
                // never grow the row's height.
                TangleText(
                    text = condition.fieldLabel,
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DarkPrimary.tone1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null summary shows the "Set a value" placeholder in the dimmer tone6, the same
                // tone as the prefix. A real summary uses tone4, so unset conditions stand out.
                TangleText(
                    text = condition.summary ?: "Set a value",
                    style = TangleDesignSystem.typography.summaryStyle,
                    color = if (condition.summary != null) DarkPrimary.tone4 else DarkPrimary.tone6,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // When onRemove is null, no box is laid out, and the weighted column stretches to the
            // row's end padding.
            if (onRemove != null) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .tangleClickableWithDescription(
                            contentDescription = "Remove ${condition.fieldLabel}",
                            onClick = onRemove
                        )
                        .semantics { removeConditionDescription(condition) },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon's description is null because the surrounding box already announces
                    // "Remove" plus the field label, which avoids a duplicate spoken label.
                    TangleIcon(
                        icon = AppIcons.close,
                        contentDescription = null,
                        size = TangleIconSize.Icon20,
                        tint = LightPrimary.tone4
                    )
                }
            }
        }
    }
}
