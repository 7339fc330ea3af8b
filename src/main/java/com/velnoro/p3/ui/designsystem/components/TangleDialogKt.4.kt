package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem

// Body layout of a dialog: a box holding a scrollable or height-filling column,
// with an inner padded column for the content. Both report their heights so the
// overflow callback can be fed.
@Composable
private fun ColumnScope.DialogBody(
    growFallback: ResolvedTangleDialogBodyMode,
    headerFooterAnyDouble: Boolean,
    scrollState: ScrollState,
    sections: PaddingValues,
    embedded: Boolean,
    embeddedSlot: Boolean,
    normalizeRadii: (Boolean) -> Unit,
    forwardingInt: @Composable () -> Unit,
) {
    val storedScaleHost = TangleDesignSystem.spacing
    // Both states start at 0 until the first size report arrives.
    val configKt = remember { mutableStateOf(0) }
    val extractContentAccessibilityProviderFrom = remember { mutableStateOf(0) }
    // Extra height tolerance used when the body scrolls
    val isCustomizedK = if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
        with(LocalDensity.current) { 64.dp.roundToPx() }
    } else {
        0
    }
    // Keyed on the inputs that change the overflow check, so a new callback or tolerance rebuilds
    // the lambda while the two height states persist across recompositions.
    val checkOverflow = remember(embedded, normalizeRadii, isCustomizedK) {
        {
            checkScrollOverflow(
                embedded,
                normalizeRadii,
                isCustomizedK,
                configKt,
                extractContentAccessibilityProviderFrom
            )
        }
    }
    // Weight fill is only forced when header or footer is present; the outer height feeds the
    // overflow check on every size change.
    val stripDialogPrefix = Modifier.fillMaxWidth()
        .weight(1f, headerFooterAnyDouble)
        .onSizeChanged { recordSizeAndInvoke(checkOverflow, configKt, it) }
        .then(
            if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
                reorderFilteredPages(Modifier, scrollState, true)
            } else {
                Modifier
            }
        )
    Box(modifier = stripDialogPrefix) {
        val isDivider3 = embeddedSlot ||
            (headerFooterAnyDouble && growFallback == ResolvedTangleDialogBodyMode.Inset && !embedded)
        val internalRoundedR = Modifier.fillMaxWidth()
            .then(
                if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
                    // In Scroll mode the column fills the box and scrolls, so the 64dp tolerance
                    // applies to the measured heights.
                    Modifier.fillMaxHeight().verticalScroll(scrollState)
                } else if (isDivider3) {
                    Modifier.fillMaxHeight()
                } else {
                    Modifier.verticalScroll(scrollState)
                }
            )
        Column(modifier = internalRoundedR) {
            // A filled-height column keeps children at the top without fixed gaps, so a child can
            // claim the remaining space itself.
            val defaultUseDarkIcons: Arrangement.Vertical = if (isDivider3) {
                Arrangement.Top
            } else {
                Arrangement.spacedBy(storedScaleHost.space12)
            }
            Column(
                modifier = Modifier.fillMaxWidth()
                    .then(if (isDivider3) Modifier.fillMaxHeight() else Modifier)
                    .padding(sections)
                    .onSizeChanged {
                        // Inner content height, padding included, is the second input compared
                        // against the outer height.
                        notifySizeChanged(checkOverflow, extractContentAccessibilityProviderFrom, it)
                    },
                verticalArrangement = defaultUseDarkIcons,
            ) {
                forwardingInt()
            }
        }
    }
}
