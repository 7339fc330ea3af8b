/*
 * Renders the top bar of a workspace page in one of two forms, chosen from the shell chrome and an
 * ambient collapsing-header state. On compact chrome with that state present, it hands the title,
 * subtitle and back target to a collapsing page header and stops. Otherwise it draws its own
 * chrome-coloured column with a bottom border, an optional back control, the title, an optional
 * subtitle and trailing actions. The drawBottomBorder helper paints that border behind the padded
 * content. Visibility flags gate each optional piece, and a back control appears only when both a
 * label and a callback are present.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.designsystem.tokens.SurfaceColors
import com.velnoro.player.ui.shell.compact.CompactCollapsingPageHeader
import com.velnoro.player.ui.shell.compact.LocalCollapsingHeaderState
import com.velnoro.mobile.ui.shell.host.CompactBackChevron
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Contextual bar with page label, optional subtitle, and optional trailing actions.
 *
 * When [showBack] is set and [backLabel] and [onBack] are both non-null, a back control is shown above the title:
 * a chevron on compact chrome, otherwise a link-styled button with a leading icon.
 *
 * On compact chrome with a [LocalCollapsingHeaderState] provided, the bar renders [CompactCollapsingPageHeader]
 * instead.
 */
@Composable
fun WorkspaceContextBar(
    /** Back control label; used only when [onBack] is set. */
    backLabel: String?,
    onBack: (() -> Unit)?,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    showBack: Boolean = true,
    showSubtitle: Boolean = true,
    showActions: Boolean = true,
    titleMaxLines: Int = 1,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    val spacing = TangleDesignSystem.spacing
    // This flag drives the padding, row alignment, kind of back control and subtitle line limit
    // below.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // The collapsing state is dropped when the chrome is not compact, so a provided state alone
    // never switches a wide layout to the collapsing header.
    val collapsingHeaderState = LocalCollapsingHeaderState.current?.takeIf { isCompact }

    if (collapsingHeaderState != null) {
        Column(modifier = modifier.fillMaxWidth()) {
            // The back title is passed only when showBack is true and a callback exists, and null
            // otherwise. The wrapping lambda always supplies a non-null callback, which does
            // nothing when onBack is null.
            CompactCollapsingPageHeader(
                state = collapsingHeaderState,
                title = title,
                subtitle = subtitle.takeIf { showSubtitle },
                backTitle = backLabel.takeIf { showBack && onBack != null },
                onBack = { onBack?.invoke() }
            )
        }
        // Returning here keeps the bordered layout below from also being composed under the
        // collapsing header.
        return
    }
    // The thickness is read before the modifier chain, so the draw lambda captures only a Dp
    // value.
    val borderThickness = TangleDesignSystem.borders.thin
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SurfaceColors.Chrome.background())
            .drawBehind {
                // drawBehind comes before padding in the chain, so the border spans the full bar
                // width and sits at its true bottom edge rather than inside the padded area.
                drawBottomBorder(thickness = borderThickness)
            }
            .padding(
                start = if (isCompact) spacing.space16 else spacing.space24,
                end = if (isCompact) spacing.space16 else spacing.space24,
                top = if (isCompact) spacing.space8 else spacing.space24,
                bottom = if (isCompact) spacing.space8 else spacing.space16
            )
            .semantics(mergeDescendants = false) {},
        verticalArrangement = Arrangement.Bottom
    ) {
        // On compact chrome the actions are centred against the text column; on wide chrome they
        // align to its bottom.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = if (isCompact) Alignment.CenterVertically else Alignment.Bottom
        ) {
            // weight(1f) gives the text column whatever width the actions leave, so a long title
            // ellipsizes instead of pushing the actions out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start
            ) {
                // The compact branch is checked first. The chevron's offset shifts it left by
                // space12 into the start padding without moving its siblings.
                if (isCompact && showBack && backLabel != null && onBack != null) {
                    CompactBackChevron(
                        destination = backLabel,
                        onClick = onBack,
                        testTag = "ui-shell:shell:compact-page-back",
                        modifier = Modifier.offset(x = -spacing.space12)
                    )
                } else if (showBack && backLabel != null && onBack != null) {
                    TangleButton(
                        text = backLabel,
                        onClick = onBack,
                        modifier = Modifier.semantics {
                            // This gives screen readers a spoken phrase: a label "Library" is
                            // announced as "Back to Library".
                            contentDescription = "Back to $backLabel"
                        },
                        size = TangleButtonSize.ExtraSmall,
                        appearance = TangleButtonAppearance.Link,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.caretLeft,
                        trailingIcon = null,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The title is always shown and clipped to titleMaxLines with an ellipsis.
                TangleText(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    style = TangleDesignSystem.typography.label,
                    color = SemanticColors.TextColors.text5,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis
                )
                // An empty subtitle is treated like null, so no blank caption row or extra space4
                // gap appears.
                if (showSubtitle && !subtitle.isNullOrEmpty()) {
                    TangleText(
                        text = subtitle,
                        modifier = Modifier.fillMaxWidth(),
                        style = TangleDesignSystem.typography.caption,
                        color = SemanticColors.TextColors.text4,
                        maxLines = if (isCompact) 3 else 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The actions row is added only when allowed and provided, so the text column
            // otherwise takes the whole width.
            if (showActions && actions != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                    verticalAlignment = Alignment.Top
                ) {
                    actions()
                }
            }
        }
    }
}

/** Draws a full-width line of [thickness] along the bottom edge. */
private fun DrawScope.drawBottomBorder(thickness: Dp) {
    // The Dp is converted with the draw scope's density. The rect's top is set to height minus
    // thickness so the line stays inside the bounds: for example, a height of 56px and thickness
    // of 1px put it at y 55.
    val thicknessPx = thickness.toPx()
    drawRect(
        color = SurfaceColors.Chrome.border(),
        topLeft = Offset(0f, size.height - thicknessPx),
        size = Size(size.width, thicknessPx)
    )
}
