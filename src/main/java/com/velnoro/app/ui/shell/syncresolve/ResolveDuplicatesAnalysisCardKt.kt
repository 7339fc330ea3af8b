/*
 * Renders the analysis card for resolving a duplicate pair. The public composable reads the shell
 * chrome to decide compactness, caps its own width, and passes every argument to a private content
 * function. That function checks the available width once to choose narrow or wide, then applies
 * that choice to the header, comparison table, matching-data section and footer. Callbacks pass
 * through unchanged, except undo, which is dropped when canUndo is false.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastPrimary
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

@Composable
fun ResolveDuplicatesAnalysisCard(
    card: ResolveDuplicatesAnalysisCardData,
    onCombine: () -> Unit,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    undoLabel: String? = null,
    onUndo: (() -> Unit)? = null,
    onUndoDismiss: () -> Unit = {},
    undoHint: String = "Put it back in the list.",
    canUndo: Boolean = false,
    secondaryLabel: String? = null,
    onSecondaryAction: () -> Unit = {},
) {
    // Only ShellChrome.Compact counts as compact; every other chrome value is treated as
    // non-compact.
    val compact = ShellChromeLocals.LocalChrome.current == ShellChrome.Compact

    // BoxWithConstraints exposes the maxWidth that the content reads. widthIn is applied before
    // fillMaxWidth, so filling never grows the box past size1024.
    BoxWithConstraints(
        modifier = modifier
            .widthIn(max = CardSizes.size1024)
            .fillMaxWidth(),
    ) {
        // The CardSizes object itself is passed in, so the content reads all size thresholds from
        // the cardSizes parameter.
        ResolveDuplicatesAnalysisContent(
            cardSizes = CardSizes,
            compact = compact,
            card = card,
            onCombine = onCombine,
            onKeepSeparate = onKeepSeparate,
            onDismiss = onDismiss,
            undoLabel = undoLabel,
            onUndo = onUndo,
            onUndoDismiss = onUndoDismiss,
            undoHint = undoHint,
            canUndo = canUndo,
            secondaryLabel = secondaryLabel,
            onSecondaryAction = onSecondaryAction,
        )
    }
}

/**
 * This is declared on BoxWithConstraintsScope so that maxWidth, the space left after the parent's
 * width cap, is in scope.
 */
@Composable
private fun BoxWithConstraintsScope.ResolveDuplicatesAnalysisContent(
    cardSizes: CardSizes,
    compact: Boolean,
    card: ResolveDuplicatesAnalysisCardData,
    onCombine: () -> Unit,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    undoLabel: String?,
    onUndo: (() -> Unit)?,
    onUndoDismiss: () -> Unit,
    undoHint: String,
    canUndo: Boolean,
    secondaryLabel: String?,
    onSecondaryAction: () -> Unit,
) {
    // The comparison is inclusive: when maxWidth equals size699 exactly, the narrow layout is
    // used.
    val narrow = maxWidth <= cardSizes.size699
    // Minimum card width: none in compact chrome, otherwise depends on the available width.
    val layoutSlack = if (compact) 0.dp else if (narrow) cardSizes.size480 else SizeTokens.ContainerSizes.width700
    val cardShape = RoundedCornerShape(TangleDesignSystem.radii.card)

    // When narrow, the maximum width is the same size699 threshold that selected narrow, so a
    // narrow card never grows wider. clip comes before background so the fill follows the rounded
    // corners.
    Column(
        modifier = Modifier
            .widthIn(
                min = layoutSlack,
                max = if (narrow) cardSizes.size699 else cardSizes.size1024,
            )
            .fillMaxWidth()
            .clip(cardShape)
            .background(ContrastPrimary.tone3),
    ) {
        // The header's description slot shows the card's artist, not a separate description field.
        ResolveDuplicatesAnalysisHeader(
            title = card.title,
            description = card.artist,
            appearance = if (narrow) {
                ResolveDuplicatesAnalysisHeaderAppearance.Narrow
            } else {
                ResolveDuplicatesAnalysisHeaderAppearance.Wide
            },
            confidenceAppearance = card.confidenceAppearance,
            count = card.confidencePercent,
        )
        ResolveDuplicatesComparisonTable(
            appearance = if (narrow) {
                ResolveDuplicatesComparisonTableAppearance.Narrow
            } else {
                ResolveDuplicatesComparisonTableAppearance.Wide
            },
            left = card.first,
            right = card.second,
        )
        // Each of the three sections has its own visibility flag taken from the card data, so any
        // of them can be hidden independently.
        AnalysisCardMatchingData(
            layout = if (narrow) {
                AnalysisCardMatchingDataLayout.Stacked
            } else {
                AnalysisCardMatchingDataLayout.Horizontal
            },
            matches = card.matches,
            closeMatches = card.closeMatches,
            differences = card.differencesOrUnavailable,
            showMatches = card.matchesVisible,
            showCloseMatches = card.closeMatchesVisible,
            showDifferences = card.differencesOrUnavailableVisible,
        )
        // Parameter names change here: onCombine becomes onMerge, undoLabel becomes
        // settledMessage, and undoHint becomes undoLabel. onUndo is passed as null whenever
        // canUndo is false, even if a callback was supplied.
        ResolveDuplicatesAnalysisFooter(
            stacked = narrow,
            onKeepSeparate = onKeepSeparate,
            onDismiss = onDismiss,
            onMerge = onCombine,
            settledMessage = undoLabel,
            onUndo = onUndo?.takeIf { canUndo },
            onSettledOk = onUndoDismiss,
            undoLabel = undoHint,
            okLabel = secondaryLabel,
            onOk = onSecondaryAction,
        )
    }
}
