/*
 * Maps supporter onboarding pages to back-stack tags and draws the code-redemption step. The
 * caller owns `SupporterCodeEntryState` and feeds it in. Every edit, including clearing the field,
 * goes back out through `onCodeChange`. The card preview and the input field both read the same
 * `state.code`, so the card shows the code as it is typed.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCard
import com.velnoro.p3.ui.shell.branding.sauceboss.motionEnabledLocal

/**
 * Plan and Code share one tag, and Account and EmailConfirmation share another. The root tag
 * "supporter" is returned even when it is not on the stack. For example, Review with back stack
 * ["supporter", "supporter:choose"] maps to "supporter:checkout", which is absent, so the result
 * is "supporter:choose". An empty stack yields "supporter".
 */
public fun SupporterOnboardingPage.pageTag(backStack: List<String>): String {
    val tag = when (this) {
        SupporterOnboardingPage.Offer -> "supporter"
        SupporterOnboardingPage.Plan -> "supporter:choose"
        SupporterOnboardingPage.Account -> "supporter:account"
        SupporterOnboardingPage.EmailConfirmation -> "supporter:account"
        SupporterOnboardingPage.Review -> "supporter:checkout"
        // This page takes its tag from the stack itself, so it passes the check below unless the
        // stack is empty.
        SupporterOnboardingPage.SupportConfirmed -> backStack.lastOrNull() ?: "supporter"
        SupporterOnboardingPage.Code -> "supporter:choose"
    }
    // A tag that is not on the back stack falls back to the latest stack entry.
    return if (tag == "supporter" || backStack.contains(tag)) tag else backStack.lastOrNull() ?: "supporter"
}

@Composable
public fun SupporterCodeCard(code: String = "", modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    // Motion runs only when the local flag allows it and the user has not asked for reduced
    // motion.
    val motionAllowed = motionEnabledLocal.current && !CompositionFlags.prefersReducedMotion.current
    ProvideSauceBossCardMotion(enabled = motionAllowed) {
        // An empty code is passed to the card as null, not as a blank string.
        SauceBossCard(
            accessCode = code.takeIf { it.isNotEmpty() },
            modifier = modifier.width(spacing.space160),
        )
    }
}

@Composable
public fun SupporterCodeEntryContent(
    state: SupporterCodeEntryState,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space4), horizontalAlignment = Alignment.Start) {
            TangleText(
                "Redeem a code",
                modifier = Modifier.semantics { heading() },
                style = TangleDesignSystem.typography.headingStyle,
            )
            TangleText(
                "Scratch your Tangle card to reveal the code. Enter it below for free supporter access for a limited time.",
                style = TangleDesignSystem.typography.bodyStyle(),
                color = DesignColors.DarkTheme.DarkSecondary.tone4,
            )
        }
        // The card is centred, while the surrounding column aligns its children to the start.
        SupporterCodeCard(state.code, Modifier.align(Alignment.CenterHorizontally))
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space8), horizontalAlignment = Alignment.Start) {
            // The field is controlled: typed text appears only once the caller updates
            // `state.code`. It is disabled while the state is loading.
            TangleInputText(
                value = state.code,
                onValueChange = onCodeChange,
                onClear = { onCodeChange("") },
                placeholder = "Enter your code",
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier.fillMaxWidth().semantics {
                    // The error semantic is set only when there is a message, so accessibility
                    // services report the field as invalid just in that case.
                    state.error?.let { error(it) }
                },
                accessibleLabel = "Supporter code",
                enabled = !state.loading,
                keyboardOptions = TangleKeyboardOptions.asciiOptions,
            )
            // The polite live region announces the message when it appears, without interrupting
            // current speech.
            state.error?.let { message ->
                TangleText(
                    message,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = TangleDesignSystem.typography.captionStyle(),
                    color = DesignColors.DarkTheme.DarkTertiary.tone3,
                )
            }
        }
    }
}
