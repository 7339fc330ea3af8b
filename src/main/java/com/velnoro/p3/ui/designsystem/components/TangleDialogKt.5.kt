package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
private fun DialogHeader(
    title: String,
    subtitle: AnnotatedString?,
    bodyMode: ResolvedTangleDialogBodyMode,
    bottomPadding: Dp? = null,
) {
    // With a blank title and no subtitle the header emits nothing at all. That also drops the
    // Scroll divider, so a scrolling body then has no line above it.
    if (title.isBlank() && subtitle == null) {
        return
    }

    val spacing = TangleDesignSystem.spacing
    // Only the bottom padding changes with the body mode: 0 for None, 24 for Inset and 16 for
    // Scroll. An explicit bottomPadding overrides all three. The end padding of 40 is wider than
    // the start padding of 24.
    val padding = when (bodyMode) {
        ResolvedTangleDialogBodyMode.None ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space0)

        ResolvedTangleDialogBodyMode.Inset ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space24)

        ResolvedTangleDialogBodyMode.Scroll ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space16)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight makes the text column fill the row, so long titles wrap instead of
            // pushing past the end padding.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                // Compact shell chrome gets a smaller title style, and every other chrome gets the
                // regular one. The title style is chosen on each composition from the ambient
                // value.
                val shellChrome = ShellChromeLocals.current
                val titleStyle = when (shellChrome) {
                    ShellChrome.Compact -> TangleDesignSystem.typography.compactTitle()
                    else -> TangleDesignSystem.typography.title()
                }
                TangleText(
                    text = title,
                    style = titleStyle,
                )
                if (subtitle != null) {
                    TangleText(
                        text = subtitle,
                        style = TangleDesignSystem.typography.subtitle(),
                        color = DesignColors.DarkTheme.DarkPrimary.Tone.tone4,
                    )
                }
            }
        }
        // Scrolling bodies get a divider below the header
        if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.radii.dividerThickness())
                    .background(DesignColors.AccentTheme.AccentPrimary.Tone.tone3),
            )
        }
    }
}

@Composable
private fun DialogFooter(
    layout: TangleDialogFooterLayout,
    footer: TangleDialogFooter,
    bodyMode: ResolvedTangleDialogBodyMode,
) {
    val spacing = TangleDesignSystem.spacing
    // Scroll uses a smaller top padding of 16 because the divider above already separates the
    // footer. The other modes pad 24 on every side.
    val padding = when (bodyMode) {
        ResolvedTangleDialogBodyMode.Scroll -> PaddingValues(spacing.space24, spacing.space16, spacing.space24, spacing.space24)
        ResolvedTangleDialogBodyMode.Inset,
        ResolvedTangleDialogBodyMode.None,
        -> PaddingValues(spacing.space24)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider goes above the buttons, mirroring the one under the header, so a scrolling
        // body sits between two lines.
        if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.radii.dividerThickness())
                    .background(DesignColors.AccentTheme.AccentPrimary.Tone.tone3),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (layout == TangleDialogFooterLayout.Wizard) {
                TangleButton(
                    label = footer.backLabel ?: "",
                    onClick = footer.onBack!!,
                    modifier = footer.backModifier,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = AppIcons.caretLeft,
                    trailingIcon = null,
                )
            }
            // This weighted spacer takes all free width. It keeps the back button at the start
            // edge and pushes the dismiss and primary buttons to the end edge, even when no back
            // button is shown.
            Box(modifier = Modifier.weight(1f))
            // The dismiss button appears only when both its label and its handler are present.
            // Either one alone shows nothing.
            if (footer.dismissLabel != null && footer.onDismiss != null) {
                TangleButton(
                    label = footer.dismissLabel,
                    onClick = footer.onDismiss,
                    modifier = footer.dismissModifier,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
            TangleButton(
                label = footer.primaryLabel,
                onClick = footer.onPrimary,
                modifier = footer.primaryModifier,
                appearance = TangleButtonAppearance.Filled,
                tone = if (footer.primaryDestructive) TangleButtonTone.Destructive else TangleButtonTone.Brand,
                leadingIcon = footer.primaryLeadingIcon,
                trailingIcon = null,
                enabled = footer.primaryEnabled,
                loading = footer.primaryLoading,
                showSpinnerWhenLoading = footer.primaryShowsSpinner,
            )
        }
    }
}
