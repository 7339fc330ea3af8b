/*
 * Lays out a permission-off message as a centered, full-width column, appending a small
 * brand-toned link button beneath it only when a settings callback is given.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Inline notice shown when a permission is off. The text is announced politely as a live region;
 * when [onOpenSettings] is supplied, an "Open Settings" link button below the text invokes it.
 */
@Composable
fun OnboardingPermissionOffNotice(text: String, onOpenSettings: (() -> Unit)?, modifier: Modifier = Modifier) {
    // The itemGap spacing is inserted only between children, so when the button is omitted the
    // single text item gets no extra space below it.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
    ) {
        // The text fills the width and uses centered alignment so that wrapped lines are centered
        // too; the column's alignment alone would center only the text block. The polite live
        // region lets screen readers announce changed text after current speech, without
        // interrupting it.
        TangleText(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            style = TangleDesignSystem.typography.body().copy(textAlign = TextAlign.Center),
            color = DesignColors.Dark.Primary.tone4,
        )
        // The null check both hides the button and smart-casts the callback to a non-null function
        // for onClick.
        if (onOpenSettings != null) {
            TangleButton(
                text = "Open Settings",
                onClick = onOpenSettings,
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Brand,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}
