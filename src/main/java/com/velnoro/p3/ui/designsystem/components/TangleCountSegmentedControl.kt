/*
 * Draws a horizontal row of equal-width segments, one for each option, and treats the row as one
 * selectable group of radio buttons. Each segment can show a coloured dot, then its count and its
 * label. A segment is enabled only when its count is above zero, and it counts as selected only
 * when it is enabled and its value equals selectedValue. The control keeps no selection state of
 * its own: tapping an enabled, unselected segment passes that option's value to onValueChange, and
 * the highlight moves only after the caller supplies a new selectedValue.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Use for count-driven single selections.
 * Zero-count options are shown disabled.
 */
@Composable
fun <T> TangleCountSegmentedControl(
    options: List<TangleCountSegment<T>>,
    selectedValue: T,
    onValueChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    testTagFor: ((T) -> String)? = null,
) {
    val radii = TangleDesignSystem.radii
    val spacing = TangleDesignSystem.spacing
    val strokes = TangleDesignSystem.strokes
    // The outer container's clip and border both use this one shape, so the border follows the
    // clipped corners exactly.
    val shape = RoundedCornerShape(radii.spacingLg)
    // IntrinsicSize.Min sets the row to its tallest segment's height, and each segment's
    // fillMaxHeight then stretches to that height, so segments with and without a dot stay the
    // same height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3)
            .border(strokes.thin, DesignColors.AccentTheme.AccentPrimary.instance.tone3, shape)
            .padding(spacing.space2)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { option ->
            val optionEnabled = option.count > 0
            // A zero-count option is never drawn as selected, even when its value equals
            // selectedValue; in that case no segment is highlighted at all.
            val optionSelected = optionEnabled && option.value == selectedValue
            // The disabled case is checked first, so a disabled option can never get the selected
            // label tone.
            val labelColor = when {
                !optionEnabled -> DesignColors.DarkTheme.DarkPrimary.instance.tone8
                optionSelected -> DesignColors.DarkTheme.DarkPrimary.instance.tone1
                else -> DesignColors.DarkTheme.DarkPrimary.instance.tone4
            }
            // The segment corner radius is the outer radius minus the row padding, space2, so the
            // selected fill's corners sit inside the outer border and curve with it.
            val itemModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .defaultMinSize(minHeight = ItemMinHeight)
                .clip(RoundedCornerShape(radii.spacingLg - spacing.space2))
                .background(
                    if (optionSelected) {
                        DesignColors.ContrastTheme.ContrastPrimary.instance.tone7
                    } else {
                        // Unselected segments have no fill of their own, so the container
                        // background shows through them.
                        Color.Transparent
                    },
                )
            Column(
                modifier = itemModifier
                    .tangleClickable(enabled = optionEnabled) {
                        // Tapping the segment that is already selected does nothing, so
                        // onValueChange is called only when the value actually changes.
                        if (!optionSelected) {
                            onValueChange(option.value)
                        }
                    }
                    .semantics(mergeDescendants = true) {
                        role = Role.RadioButton
                        selected = optionSelected
                        // mergeDescendants makes the dot and the texts one accessibility node, and
                        // this description reads the label and then the count, for example "Open,
                        // 3".
                        contentDescription = "${option.label}, ${option.count}"
                        if (!optionEnabled) {
                            disabled()
                        }
                    }
                    .padding(horizontal = spacing.space4)
                    .then(testTagFor?.let { tagFor -> Modifier.testTag(tagFor(option.value)) } ?: Modifier),
                verticalArrangement = Arrangement.spacedBy(
                    space = spacing.space2,
                    alignment = Alignment.CenterVertically,
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.space4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot appears only when dotColor is not null, and it is drawn at 35%
                    // opacity when the option is disabled.
                    option.dotColor?.let { dotColor ->
                        Box(
                            modifier = Modifier
                                .size(DotSize)
                                .alpha(if (optionEnabled) 1f else 0.35f)
                                .clip(CircleShape)
                                .background(dotColor),
                        )
                    }
                    // The count stays on one line without wrapping, so large numbers widen this
                    // inner row rather than breaking.
                    TangleText(
                        text = option.count.toString(),
                        style = TangleDesignSystem.typography.countLabel,
                        color = labelColor,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // A long label is cut off with an ellipsis, because each segment's width is fixed
                // by its equal weight.
                TangleText(
                    text = option.label,
                    style = if (optionSelected) {
                        TangleDesignSystem.typography.labelSelected
                    } else {
                        TangleDesignSystem.typography.labelUnselected
                    },
                    color = labelColor,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * This is a minimum height; segments grow taller when their content needs more room.
 */
private val ItemMinHeight = 56.dp
/**
 * Diameter of the optional coloured dot.
 */
private val DotSize = 8.dp
