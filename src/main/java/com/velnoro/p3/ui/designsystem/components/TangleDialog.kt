package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

@Composable
private fun compactFooter(
    spacing: SpacingScale,
    showDismiss: Boolean,
    layout: TangleDialogFooterLayout,
    labels: TangleDialogFooter,
    scope: BoxWithConstraintsScope,
) {
    // Width left for buttons after the footer's horizontal padding of space24 on each side, which
    // matches the Row padding below.
    val totalWidth = scope.maxWidth - spacing.space24 * 2
    // With a dismiss button beside it, the primary button takes at least half of the row's free width.
    val prominentWidth = (totalWidth - spacing.space8) / 2
    // Caps the primary button at two thirds of the free width, but never below its minimum, so the
    // range stays valid when the half-width minimum is the larger value.
    val prominentMax = maxOf(prominentWidth, totalWidth * 2 / 3)
    val isDestructive = labels.primaryDestructive
    // A wizard footer gives its left edge to the back link, so the primary button there sizes by
    // weight instead of the prominent width range.
    val showProminent = showDismiss && layout != TangleDialogFooterLayout.Wizard

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space24, vertical = spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (layout == TangleDialogFooterLayout.Wizard) {
            // A wizard footer must supply onBack; the non-null assertion throws here when it is
            // missing, while a missing back label shows as an empty label.
            com.velnoro.p3.ui.designsystem.components.TangleButton(
                label = labels.backLabel.orEmpty(),
                onClick = labels.onBack!!,
                modifier = labels.backModifier,
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.caretLeft(),
                trailingIcon = null,
            )
        }
        if (showDismiss) {
            // With showDismiss set, both dismissLabel and onDismiss must be non-null, or the
            // assertions throw while the footer composes.
            com.velnoro.p3.ui.designsystem.components.TangleButton(
                label = labels.dismissLabel!!,
                onClick = labels.onDismiss!!,
                modifier = labels.dismissModifier.weight(1f),
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // An empty weighted spacer keeps the primary button pushed to the end of the row when
            // there is no dismiss button.
            Box(modifier = Modifier.weight(1f))
        }
        com.velnoro.p3.ui.designsystem.components.TangleButton(
            label = labels.primaryLabel,
            onClick = labels.onPrimary,
            modifier = labels.primaryModifier.then(
                when {
                    // The dismiss button is weighted, so the primary button's minimum is measured
                    // first and the dismiss button takes the width left over.
                    showProminent -> Modifier.widthIn(min = prominentWidth, max = prominentMax)
                    // Reached only in wizard layout with a dismiss button, where both buttons
                    // split the remaining width equally.
                    showDismiss -> Modifier.weight(1f)
                    else -> Modifier
                },
            ),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Filled,
            tone = if (isDestructive) TangleButtonTone.Destructive else TangleButtonTone.Brand,
            leadingIcon = labels.primaryLeadingIcon,
            trailingIcon = null,
            enabled = labels.primaryEnabled,
            isLoading = labels.primaryLoading,
            showSpinner = labels.primaryShowsSpinner,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun compactDialogBody(
    layout: TangleDialogFooterLayout,
    labels: TangleDialogFooter,
    mode: ResolvedTangleDialogBodyMode,
) {
    CompactDialogFooter(layout, labels, mode)
}

@Composable
private fun compactDialogTitleBar(
    header: TangleDialogHeader,
    mode: ResolvedTangleDialogBodyMode,
    titleSpacing: Dp,
    onDismiss: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // An annotated subtitle takes precedence, and a plain subtitle is wrapped only when no
        // annotated one is given.
        DialogHeader(
            title = header.title,
            annotatedSubtitle = header.annotatedSubtitle
                ?: header.subtitle?.let { AnnotatedString(it) },
            mode = mode,
            titleSpacing = titleSpacing,
        )
        if (header.showDismissControl) {
            // Drawn after the header inside the same Box, so the dismiss control sits on top of
            // the title area.
            CompactDialogDismissButton(onDismiss, TangleButtonAppearance.Ghost)
        }
    }
}

@Composable
private fun compactDialogScrollBody(
    content: (@Composable () -> Unit)?,
    bodyMode: ResolvedTangleDialogBodyMode,
    showBodyBorder: Boolean,
    bodyScrollState: ScrollState,
    bodyScrollPadding: PaddingValues,
    dialogMode: TangleDialogBodyMode,
    insetOptions: InsetDialogOptions,
    hasOverflow: MutableState<Boolean>,
    columnScope: ColumnScope,
) {
    if (content != null) {
        dialogBody(
            scope = columnScope,
            mode = bodyMode,
            showSeparator = showBodyBorder,
            scrollState = bodyScrollState,
            scrollPadding = bodyScrollPadding,
            autoMeasureScroll =
                dialogMode == TangleDialogBodyMode.Inset &&
                    insetOptions.promoteOverflowToScroll,
            contentOwnsScroll = insetOptions.contentOwnsScroll,
            onHasOverflow = remember { { measured: Boolean -> setBooleanState(hasOverflow, measured) } },
            content = content,
        )
    }
}

@Composable
private fun compactBareDialogBody(
    content: @Composable () -> Unit,
    showDismiss: Boolean,
    onDismiss: () -> Unit,
    dismissAppearance: TangleButtonAppearance,
    columnScope: ColumnScope,
) {
    Box(
        modifier = with(columnScope) {
            Modifier
                .fillMaxWidth()
                .weight(1f)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Composed after the content so the dismiss button draws above it.
        if (showDismiss) {
            CompactDialogDismissButton(onDismiss, dismissAppearance)
        }
    }
}
