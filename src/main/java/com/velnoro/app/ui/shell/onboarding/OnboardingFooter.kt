/*
 * Draws the bottom bar of an onboarding screen from an OnboardingFooterUiModel and switches
 * between a compact and an expanded layout based on the shell chrome read from LocalShellChrome.
 * The root composable sets the insets, divider and padding. It places the helper text either
 * inside the column or floated above it, then hands the buttons to the compact or expanded action
 * layout. Both layouts draw bullets through OnboardingBullets and route every action button
 * through FooterButton. The model is only read, and clicks go straight to each button's own
 * onClick.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDarkTheme
import com.velnoro.p3.ui.designsystem.tokens.TangleElevation
import com.velnoro.p3.ui.designsystem.tokens.TanglePalette
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.sidebar.SignedInAccountChip

/**
 * The default for centered is LocalIsDarkTheme.current, and the value is used only as isDark for
 * the bullets. When overlayHelper is true, the helper text is taken out of the column and drawn
 * over the footer instead.
 */
@Composable
internal fun OnboardingFooter(
    footer: OnboardingFooterUiModel,
    modifier: Modifier = Modifier,
    centered: Boolean = LocalIsDarkTheme.current,
    overlayHelper: Boolean = false,
) {
    val spacing = TangleDesignSystem.spacing
    // The mode is read once and passed down, so the helper text alignment and the choice of action
    // layout always agree.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact

    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("ui-shell:onboarding:footer")
            .then(
                if (isCompact) {
                    // In compact mode, union takes the larger bottom inset of the navigation bar
                    // and the keyboard, so the footer sits above whichever is taller. Restricting
                    // to Bottom keeps side and top insets from adding padding.
                    Modifier.windowInsetsPadding(
                        WindowInsets.navigationBars
                            .union(WindowInsets.ime)
                            .only(WindowInsetsSides.Bottom),
                    )
                } else {
                    // The expanded footer applies no window insets of its own.
                    Modifier
                },
            )
            .then(
                if (isCompact) {
                    // The divider is drawn before the inner padding is added, so it spans the full
                    // footer width at y = 0, above the 12dp top padding.
                    Modifier
                        .drawBehind {
                            drawLine(
                                color = TangleElevation.Strokes.topDivider,
                                start = Offset(0f, 0f),
                                end = Offset(size.width, 0f),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        .padding(
                            start = spacing.space16,
                            top = spacing.space12,
                            end = spacing.space16,
                            bottom = spacing.space16,
                        )
                } else {
                    // The expanded footer gets uniform padding and no divider.
                    Modifier.padding(spacing.space24)
                },
            ),
    ) {
        // Overlay mode needs real text; reserveHelperTextSpace has no effect here, and the column
        // branch below is skipped entirely.
        if (overlayHelper && footer.helperText != null) {
            // Overlaid helper text floats above the footer instead of taking
            // space in the column below.
            Box(modifier = Modifier.matchParentSize()) {
                // The box fills the content area inside the padding. Moving the 20dp-high helper
                // up by 20dp plus space12 leaves its bottom edge one column gap above the
                // content's top edge, so it takes no layout space.
                FooterHelperText(
                    footer = footer,
                    isCompact = isCompact,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = -(20.dp + spacing.space12)),
                )
            }
        }

        // Expanded mode right-aligns the helper and actions, and compact mode centres them.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = if (isCompact) Alignment.CenterHorizontally else Alignment.End,
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            // A null helperText with reserveHelperTextSpace set still emits the fixed 20dp box,
            // empty. The buttons therefore stay in place when the text later appears.
            if (!overlayHelper && (footer.helperText != null || footer.reserveHelperTextSpace)) {
                FooterHelperText(footer = footer, isCompact = isCompact)
            }

            if (isCompact) {
                CompactFooterActions(
                    footer = footer,
                    spacing = spacing,
                    centered = centered,
                )
            } else {
                ExpandedFooterActions(
                    footer = footer,
                    spacing = spacing,
                    centered = centered,
                )
            }
        }
    }
}

@Composable
private fun FooterHelperText(
    footer: OnboardingFooterUiModel,
    isCompact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The height is fixed at 20dp whatever the text, which is what the overlay offset and the
    // reserved space rely on.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(20.dp),
        contentAlignment = if (isCompact) Alignment.Center else Alignment.CenterEnd,
    ) {
        footer.helperText?.let { helperText ->
            TangleText(
                text = helperText,
                style = TangleDesignSystem.typography.bodySmall,
                color = when (footer.helperTextTone) {
                    OnboardingFooterHelperTone.Neutral -> TanglePalette.NeutralScale.DarkPrimary.tone70
                    OnboardingFooterHelperTone.Error -> TanglePalette.NeutralScale.DarkTertiary.tone30
                },
                modifier = when (footer.helperTextTone) {
                    // Error text becomes an assertive live region, so accessibility services
                    // announce it as soon as it changes. Neutral text adds no semantics.
                    OnboardingFooterHelperTone.Error -> Modifier.semantics {
                        liveRegion = LiveRegionMode.Assertive
                    }
                    OnboardingFooterHelperTone.Neutral -> Modifier
                },
            )
        }
    }
}

@Composable
private fun ExpandedFooterActions(
    footer: OnboardingFooterUiModel,
    spacing: com.velnoro.p3.ui.designsystem.tokens.SpacingScale,
    centered: Boolean,
) {
    // Three children share one Box: back aligned to the start, bullets in the centre and the
    // trailing actions at the end. The minimum height of space40 keeps the row from collapsing
    // when it holds no buttons.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TangleDesignSystem.spacing.space40),
        contentAlignment = Alignment.Center,
    ) {
        footer.back?.let { back ->
            FooterButton(
                button = back,
                modifier = Modifier.align(Alignment.CenterStart),
            )
        }

        // Unlike the compact layout, bullets are emitted here even when bulletAppearances is
        // empty.
        OnboardingBullets(
            appearances = footer.bulletAppearances,
            modifier = Modifier.align(Alignment.Center),
            labels = footer.bulletKeys,
            isDark = centered,
        )

        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trailing actions are emitted straight into this Row in the order chip,
            // extraSecondary, secondary, primary. The primary button therefore ends up at the far
            // end.
            FooterTrailingActions(
                footer = footer,
                fillWidth = false,
            )
        }
    }
}

@Composable
private fun CompactFooterActions(
    footer: OnboardingFooterUiModel,
    spacing: com.velnoro.p3.ui.designsystem.tokens.SpacingScale,
    centered: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // Bullets render above the buttons.
        if (footer.bulletAppearances.isNotEmpty()) {
            OnboardingBullets(
                appearances = footer.bulletAppearances,
                labels = footer.bulletKeys,
                isDark = centered,
            )
        }

        // In compact mode the account chip stretches to full width and sits between the bullets
        // and the primary button.
        footer.extraSecondaryAccount?.let { account ->
            SignedInAccountChip(
                displayName = account.displayName,
                email = account.email.orEmpty(),
                avatarImageUrl = account.avatarUrl,
                fillWidth = true,
                testTag = "ui-shell:onboarding:logged-in",
            )
        }

        // The primary button fills the width, while the secondaries below keep their natural size.
        footer.primary?.let { primary ->
            FooterButton(
                button = primary,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The secondary actions share one centered row, separated by a dot.
        val secondaries = listOfNotNull(footer.extraSecondary, footer.secondary)
        // listOfNotNull keeps the order extraSecondary then secondary. With both present the row
        // shows "extra · secondary", and with only one there is no dot.
        if (secondaries.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    spacing.space4,
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A dot is drawn only before the second and later items, so it never leads or
                // trails the row.
                secondaries.forEachIndexed { index, button ->
                    if (index > 0) {
                        TangleText(
                            text = "\u00b7",
                            style = TangleDesignSystem.typography.bodySmall,
                            color = TanglePalette.NeutralScale.DarkPrimary.tone70,
                        )
                    }
                    // The restyling works on a copy, so the model's own button is untouched. For
                    // example, a non-Tonal button of any tone becomes Link with Brand tone, while
                    // a Tonal button keeps both its appearance and tone.
                    FooterButton(
                        button = button.copy(
                            // Tonal buttons keep their look; anything else is
                            // shown as a brand-toned link.
                            appearance = if (button.appearance == TangleButtonAppearance.Tonal) {
                                TangleButtonAppearance.Tonal
                            } else {
                                TangleButtonAppearance.Link
                            },
                            tone = if (button.appearance == TangleButtonAppearance.Tonal) {
                                button.tone
                            } else {
                                TangleButtonTone.Brand
                            },
                        ),
                    )
                }
            }
        }
    }
}

/**
 * The children are emitted into the caller's scope with no container of their own, so the caller's
 * Row sets their spacing and alignment.
 */
@Composable
private fun FooterTrailingActions(
    footer: OnboardingFooterUiModel,
    fillWidth: Boolean,
) {
    footer.extraSecondaryAccount?.let { account ->
        SignedInAccountChip(
            displayName = account.displayName,
            email = account.email.orEmpty(),
            avatarImageUrl = account.avatarUrl,
            fillWidth = fillWidth,
            testTag = "ui-shell:onboarding:logged-in",
        )
    }

    // With fillWidth true each button stretches, but the only call shown passes false, so buttons
    // keep their natural width.
    val buttonModifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier

    footer.extraSecondary?.let { button ->
        FooterButton(button = button, modifier = buttonModifier)
    }

    footer.secondary?.let { button ->
        FooterButton(button = button, modifier = buttonModifier)
    }

    footer.primary?.let { button ->
        FooterButton(button = button, modifier = buttonModifier)
    }
}

@Composable
private fun FooterButton(
    button: OnboardingFooterButton,
    modifier: Modifier = Modifier,
) {
    // The tag is added only when the model supplies one, and it is appended after any modifier the
    // caller passed. A null testTag leaves the modifier unchanged.
    val resolvedModifier = button.testTag?.let(modifier::testTag) ?: modifier
    // Every footer button uses Medium size and a single line that ends in an ellipsis, so long
    // labels cannot grow the footer's height.
    TangleButton(
        label = button.label,
        onClick = button.onClick,
        modifier = resolvedModifier,
        size = TangleButtonSize.Medium,
        appearance = button.appearance,
        tone = button.tone,
        leadingIcon = button.leadingIcon,
        trailingIcon = button.trailingIcon,
        enabled = button.enabled,
        loading = button.loading,
        maxLines = 1,
        singleLine = true,
        overflow = TextOverflow.Ellipsis,
    )
}
