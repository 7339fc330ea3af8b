/*
 * Renders the notice blocks and detail rows of a list-details inspector, and defines a composition
 * local through which a details provider can be supplied. Both renderers wrap every tap so that
 * the inspector is dismissed first and only then does the notice's or row's own action run.
 * Notices share one padded outer column, and each notice becomes a rounded, tinted block whose
 * colours depend on its critical flag. Detail rows are passed one by one to InspectorRow, with
 * each row's stable key used as its test tag.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The default is null, so any reader outside a provider has to handle the missing provider; being
 * static, a changed value recomposes the whole subtree under the provider, not only the readers.
 */
internal val LocalCompactListDetailsProvider =
    staticCompositionLocalOf<CompactListDetailsProvider?> { null }

private val NoticeSpacing = 8.dp

/** Renders each notice as a tinted block; an optional action dismisses the inspector before it runs. */
@Composable
internal fun CompactListDetailsNotices(
    scope: ColumnScope,
    rows: List<CompactListNotice>,
    onDismissInspector: () -> Unit,
) {
    // An empty list emits nothing, not even the outer padding, so no blank gap is left below the
    // header.
    if (rows.isEmpty()) return
    val spacing = TangleDesignSystem.spacing
    with(scope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = spacing.space24,
                    end = spacing.space24,
                    bottom = spacing.space16,
                ),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
        ) {
            // For a critical notice, the background is the contrast surface tone and the text is
            // dark tertiary; otherwise both come from the primary tones.
            rows.forEach { row ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(TangleDesignSystem.radii.card))
                        .background(
                            if (row.critical) DesignColors.ContrastTheme.ContrastSurface.tone1
                            else DesignColors.ContrastTheme.ContrastPrimary.tone3,
                        )
                        .padding(spacing.space12)
                        .testTag("compact-list-details:notice"),
                    verticalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    TangleText(
                        text = row.text,
                        style = TangleDesignSystem.typography.body(),
                        color = if (row.critical) DesignColors.DarkTheme.DarkTertiary.tone3
                        else DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                    // The values are copied into locals so the null checks below can smart-cast
                    // them.
                    val actionLabel = row.buttonText
                    val onAction = row.onTap
                    // The button is shown only when both the label and the action are set; a label
                    // without an action leaves just the text.
                    if (actionLabel != null && onAction != null) {
                        // On every click the inspector is dismissed before the notice's action is
                        // called, always in that order.
                        TangleButton(
                            text = actionLabel,
                            onClick = {
                                onDismissInspector()
                                onAction()
                            },
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            modifier = Modifier.testTag("compact-list-details:notice-action"),
                        )
                    }
                }
            }
        }
    }
}

/** Renders each detail row; a tap dismisses the inspector before running the row's action. */
@Composable
internal fun CompactListDetailsRows(
    rows: List<CompactListDetailRow>,
    onDismissInspector: () -> Unit,
) {
    // One row is drawn per entry, in list order; because the stable key is also the test tag,
    // duplicate keys give duplicate tags.
    rows.forEach { row ->
        InspectorRow(
            icon = row.symbol,
            label = row.title,
            subLabel = row.subtitle,
            testTag = row.stableKey,
            onClick = {
                onDismissInspector()
                row.onTap()
            },
        )
    }
}
