/*
 * Renders one titled block of an inspector panel: an optional accent divider, then a horizontally
 * padded column holding an optional heading row and the caller's content. The heading row's
 * optional plus button records its own window position in remembered state on each layout pass, so
 * that a click can pass the point just below the button to the caller. The side padding comes from
 * a composition local when one is provided, and otherwise from a default spacing token.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleText

/**
 * Section container with optional divider and header.
 */
@Composable
internal fun InspectorSection(title: String, modifier: Modifier = Modifier, showDivider: Boolean = true, showHeader: Boolean = true, showAddIcon: Boolean = false, onAddClick: (() -> Unit)? = null, onAddClickWithPosition: ((IntOffset) -> Unit)? = null, addContentDescription: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val spacing = TangleDesignSystem.spacing
    // Bottom-left corner of the add icon in window coordinates, passed to onAddClickWithPosition.
    var addIconOffset by remember { mutableStateOf(IntOffset.Zero) }
    // The outer column uses zero spacing, so the divider sits flush against the padded block and
    // carries its own vertical padding.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.space0)) {
        if (showDivider) {
            InspectorSectionDivider()
        }
        // If inspectorSpacingLocal supplies null, the padding falls back to space24. A non-null
        // value overrides it for every section beneath that provider.
        val sectionHorizontalPadding = inspectorSpacingLocal.current ?: spacing.space24
        // Spacing of space12 separates the header row from the content column. When the header is
        // hidden, the content is the only child, so no gap appears.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = sectionHorizontalPadding), verticalArrangement = Arrangement.spacedBy(spacing.space12)) {
            if (showHeader) {
                Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TangleDesignSystem.radii.medium)), horizontalArrangement = Arrangement.spacedBy(spacing.space0), verticalAlignment = Alignment.Top) {
                    // Weight 1f lets the title take all width the icon button does not need, which
                    // keeps the button at the row's end. The heading semantics let accessibility
                    // services treat the title as a heading.
                    TangleText(text = title, modifier = Modifier.weight(1f).semantics { heading() }, style = TangleDesignSystem.typography.sectionTitle, color = DesignColors.DarkTheme.DarkPrimary.tone1)
                    if (showAddIcon) {
                        // The position callback takes precedence over onAddClick. If neither is
                        // set, the exception is thrown when the button is clicked, not while
                        // composing.
                        TangleIconButton(onClick = {
                            if (onAddClickWithPosition != null) {
                                onAddClickWithPosition(addIconOffset)
                            } else if (onAddClick != null) {
                                onAddClick()
                            } else {
                                throw IllegalArgumentException("onAddClick is required when showAddIcon is true")
                            }
                        }, modifier = Modifier.onGloballyPositioned { coordinates ->
                            val position = coordinates.positionInWindow()
                            // The Y value adds the button's height, so the offset marks its
                            // bottom-left corner. For example, position (120.7, 40.2) with height
                            // 24 gives IntOffset(120, 64), because toInt truncates. Before the
                            // first layout, the value stays Zero.
                            addIconOffset = IntOffset(x = position.x.toInt(), y = (position.y + coordinates.size.height).toInt())
                        }, icon = AppIcons.plus(), contentDescription = addContentDescription, size = TangleIconButtonSize.ExtraSmall, appearance = TangleButtonAppearance.Link, tone = TangleButtonTone.Neutral)
                    }
                }
            }
            // Content goes in its own zero-spaced column, so callers control any spacing between
            // their items.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.space0)) { content() }
        }
    }
}

@Composable
private fun InspectorSectionDivider() {
    val spacing = TangleDesignSystem.spacing
    // The outer box adds space24 above and below the line. clipToBounds keeps drawing inside the
    // box's bounds.
    Box(modifier = Modifier.fillMaxWidth().clipToBounds().padding(vertical = spacing.space24), contentAlignment = Alignment.Center) {
        // The line's thickness is the design system's divider stroke, drawn across the full width.
        Box(modifier = Modifier.fillMaxWidth().height(TangleDesignSystem.strokes.divider).background(DesignColors.AccentTheme.AccentPrimary.tone3))
    }
}
