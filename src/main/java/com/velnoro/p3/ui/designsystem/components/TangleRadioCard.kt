/*
 * Renders a selectable, radio-style card. The slot version builds a full-width clickable Row whose
 * background and border change with `selected`. The Row holds a TangleRadio indicator beside a
 * weighted Column of caller content. The label version delegates to it, filling the slot with a
 * label and an optional caption. No selection state is kept here: callers pass `selected` and are
 * expected to update it in `onClick`.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/**
 * A selectable card with a radio indicator next to arbitrary column content.
 */
@Composable
fun TangleRadioCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = AppTheme.spacing
    // Selected cards use a primary-scale tone; unselected cards use a contrast tone.
    val background = if (selected) {
        Palettes.PrimaryScale.tone12
    } else {
        DesignColors.ContrastTheme.ContrastPrimary.tone3
    }
    val shape = RoundedCornerShape(AppTheme.radii.card)
    // Only a selected card gets a border; otherwise the empty Modifier adds nothing to the chain.
    val border = if (selected) {
        Modifier.border(AppTheme.strokes.thick, DesignColors.ContrastTheme.ContrastSecondary.tone4, shape)
    } else {
        Modifier
    }

    // Order matters: clip comes before background so the fill follows the rounded corners. Padding
    // comes last, so the click area, background and border all cover the inset region.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(background)
            .then(border)
            .tangleClickable(
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // Because mergeDescendants is true, accessibility services read the whole card as
                // one radio button carrying the selected state.
                role = Role.RadioButton
                this.selected = selected
            }
            .then(tag?.let { Modifier.testTag(it) } ?: Modifier)
            .padding(spacing.inset),
        horizontalArrangement = Arrangement.spacedBy(spacing.inset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator gets no click handler, so the Row's tangleClickable stays the single click
        // target.
        TangleRadio(
            selected = selected,
            onClick = null,
        )
        // weight(1f) gives the content whatever width remains after the radio and the inset
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.gap),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * A radio card showing a label and an optional description below it.
 */
@Composable
fun TangleRadioCard(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    tag: String? = null,
) {
    TangleRadioCard(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        tag = tag,
    ) {
        TangleText(
            text = label,
            style = AppTheme.typography.label,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        // The caption is skipped only for null; an empty description still adds a TangleText and
        // its gap spacing.
        description?.let {
            TangleText(
                text = it,
                style = AppTheme.typography.caption,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}
