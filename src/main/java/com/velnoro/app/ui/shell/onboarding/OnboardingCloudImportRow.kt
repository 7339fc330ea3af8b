/*
 * Renders one rounded card row that reports the state of a cloud library import. It reads only
 * cloudImport.phase and cloudImport.fraction. The phase decides the status text, its colour,
 * whether a check icon appears, and whether the bottom slot shows a Retry button or a progress
 * bar. onboardingImportPercent turns the fraction into the whole percent shown in the text, while
 * the bar gets the raw fraction. onRetry is wired only to the button that appears in the Failed
 * phase.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
internal fun OnboardingCloudImportRow(
    cloudImport: OnboardingCloudImport,
    onRetry: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val phase = cloudImport.phase
    // These two flags are computed once and reused for the text colour, the check icon and the
    // choice between button and bar.
    val ready = phase == OnboardingCloudImportPhase.Ready
    val failed = phase == OnboardingCloudImportPhase.Failed
    val text =
        when (phase) {
            OnboardingCloudImportPhase.Preparing -> "Getting your library ready…"
            // A null fraction gives a null percent, so the number is dropped. For example, a
            // fraction of 0.456 becomes 45.6, then 45, and the text reads "Importing library…
            // 45%".
            OnboardingCloudImportPhase.Importing ->
                onboardingImportPercent(cloudImport)?.let { "Importing library… $it%" }
                    ?: "Importing library…"

            OnboardingCloudImportPhase.Ready -> "Your library is ready"
            OnboardingCloudImportPhase.Failed -> "Couldn’t import your library"
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    DesignColors.ContrastTheme.ContrastPrimary.tone5,
                    RoundedCornerShape(TangleDesignSystem.radii.card),
                ).padding(spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This icon has a null content description, so accessibility services skip it; the text
        // carries the meaning.
        TangleIcon(
            icon = AppIcons.cloud,
            contentDescription = null,
            modifier = Modifier.size(SizeTokens.IconSizes.size32),
        )
        Column(
            modifier = Modifier.weight(weight = 1F),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            // With SpaceBetween, the title sits at the start and the status at the end when both
            // fit. If the status is too wide, it wraps onto a second line with space8 between the
            // lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TangleText(
                    text = "Cloud library",
                    style = TangleDesignSystem.typography.uiXsMedium,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    TangleText(
                        text = text,
                        style = TangleDesignSystem.typography.uiSmMedium,
                        color =
                            when {
                                ready -> DesignColors.DarkTheme.DarkTertiary.tone1
                                failed -> DesignColors.DarkTheme.DarkTertiary.tone3
                                else -> DesignColors.DarkTheme.DarkSecondary.tone4
                            },
                        modifier =
                            Modifier.semantics {
                                // A polite live region makes accessibility services announce text
                                // changes, such as a new percent or phase, without interrupting
                                // current speech.
                                liveRegion = LiveRegionMode.Polite
                            },
                    )
                    if (ready) {
                        // This decorative check icon is the only extra visual for Ready, and it is
                        // shown only in that phase.
                        TangleIcon(
                            icon = AppIcons.sealCheckFill,
                            contentDescription = null,
                            modifier = Modifier.size(SizeTokens.IconSizes.size18),
                            tint = DesignColors.LightTheme.LightTertiary.tone1,
                        )
                    }
                }
            }
            // In the Failed phase the Retry button takes the place of the progress bar, so the two
            // never appear together.
            if (failed) {
                TangleButton(
                    label = "Retry",
                    onClick = onRetry,
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                )
            } else {
                // Full when ready, the import fraction while importing, otherwise indeterminate.
                val progress =
                    when {
                        ready -> 1F
                        // The fraction can be null while importing, and then the bar falls back to
                        // the indeterminate case, as in Preparing.
                        phase == OnboardingCloudImportPhase.Importing -> cloudImport.fraction
                        else -> null
                    }
                // A null progress is drawn as a full bar with shimmer, while the semantics below
                // still report the bar as indeterminate rather than complete.
                TangleProgressBar(
                    progress = progress ?: 1F,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .semantics {
                                // Ready reports 1 of the range 0 to 1. Importing at a fraction of
                                // 0.3 reports 0.3.
                                if (progress != null) {
                                    progressBarRangeInfo =
                                        ProgressBarRangeInfo(progress, 0F..1F)
                                } else {
                                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                                }
                            },
                    showShimmer = progress == null,
                    isStatic = LocalReduceMotion.current,
                )
            }
        }
    }
}

/**
 * The value is truncated by toInt and clamped to 0..99, so the text never shows 100% before the
 * phase becomes Ready. For example, 0.999 gives 99, 1.2 gives 120 clamped to 99, and -0.1 gives
 * -10 clamped to 0.
 */
internal fun onboardingImportPercent(cloudImport: OnboardingCloudImport): Int? =
    cloudImport
        .fraction
        ?.times(100)
        ?.toInt()
        ?.coerceIn(0, 99)
