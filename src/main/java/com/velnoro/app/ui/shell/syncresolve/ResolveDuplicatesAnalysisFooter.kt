/*
 * Renders the footer of the duplicate-analysis screen, switching between the three pair actions
 * and a settled confirmation. The public composable picks horizontal padding from the shell chrome
 * and animates on settledMessage. When it is null, the private action footer is shown; when it is
 * not null, SyncResolveSettledActions is shown with undo and OK. The action footer builds the
 * three buttons once as a composable lambda. It lays them out in a column when stacked, or in
 * equal-width row cells otherwise, with an optional full-width OK button above them.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone

/**
 * Footer that shows the pair actions or, once settled, [SyncResolveSettledActions].
 */
@Composable
fun ResolveDuplicatesAnalysisFooter(
    stacked: Boolean,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    onMerge: () -> Unit,
    modifier: Modifier = Modifier,
    settledMessage: String? = null,
    onUndo: (() -> Unit)? = null,
    onSettledOk: () -> Unit = {},
    undoLabel: String = "Put it back in the list.",
    quickTransition: Boolean = false,
    okLabel: String? = null,
    onOk: () -> Unit = {},
) {
    val spacing = TangleDesignSystem.spacing
    val shellChrome = ShellChromeLocals.chromeLocal.current
    // Compact chrome gets space16 on each side and every other chrome value gets space24; both
    // branches below use this value so the settled and action footers line up.
    val horizontalPadding = if (shellChrome == ShellChrome.Compact) spacing.space16 else spacing.space24

    // The message string itself is the content key, so changing from one non-null message to
    // another also crossfades, not only null to non-null and back. Fade-in lasts 80 ms with
    // quickTransition and 200 ms otherwise, while fade-out is always 80 ms. SizeTransform with
    // clip = false animates the height change between the two footers without cutting off content
    // during the resize.
    AnimatedContent(
        targetState = settledMessage,
        modifier = modifier,
        transitionSpec = {
            val durationFade = if (quickTransition) 80 else 200
            fadeIn(animationSpec = tween(durationFade)) togetherWith
                fadeOut(animationSpec = tween(80)) using
                SizeTransform(clip = false)
        },
        label = "duplicate-analysis-footer",
    ) { message ->
        if (message != null) {
            // Uses the lambda's message rather than settledMessage, so the outgoing content keeps
            // its own text while it fades. The stacked flag maps to the Stacked or Row layout, and
            // onUndo is passed on unchanged, including when null.
            SyncResolveSettledActions(
                layout = if (stacked) SyncResolveActionsLayout.Stacked else SyncResolveActionsLayout.Row,
                message = message,
                onUndo = onUndo,
                onOk = onSettledOk,
                okTestTag = "resolve-duplicates-pair-action-ok",
                modifier =
                    Modifier.padding(
                        horizontal = horizontalPadding,
                        vertical = spacing.space16,
                    ),
                undoDescription = undoLabel,
            )
        } else {
            // Reached only while settledMessage is null; its padding is applied inside the action
            // footer rather than through a modifier here.
            ResolveDuplicatesActionFooter(
                stacked = stacked,
                horizontalPadding = horizontalPadding,
                onKeepSeparate = onKeepSeparate,
                onDismiss = onDismiss,
                onMerge = onMerge,
                okLabel = okLabel,
                onOk = onOk,
            )
        }
    }
}

/**
 * Lays out the unsettled state: okLabel alone decides whether an extra OK button appears, and onOk
 * can only fire from that button.
 */
@Composable
private fun ResolveDuplicatesActionFooter(
    stacked: Boolean,
    horizontalPadding: Dp,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    onMerge: () -> Unit,
    okLabel: String?,
    onOk: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // The three pair actions; the caller decides how each button is sized.
    val actionButtons: @Composable (Modifier) -> Unit = { rowButtonModifier ->
        ResolveDuplicatesAnalysisCardButton(
            label = "Keep separate",
            supportingText = "Don\u2019t merge and don\u2019t ask again.",
            icon = AppIcons.circlesThree,
            tone = ResolveDuplicatesAnalysisCardButtonTone.Neutral,
            modifier = rowButtonModifier,
            onClick = onKeepSeparate,
        )
        ResolveDuplicatesAnalysisCardButton(
            label = "Dismiss",
            supportingText = "Ignore duplicate until next scan.",
            icon = AppIcons.close,
            tone = ResolveDuplicatesAnalysisCardButtonTone.Neutral,
            modifier = rowButtonModifier,
            onClick = onDismiss,
        )
        ResolveDuplicatesAnalysisCardButton(
            label = "Merge & resolve",
            supportingText = "Show as a single track in library.",
            icon = AppIcons.intersect,
            tone = ResolveDuplicatesAnalysisCardButtonTone.Brand,
            modifier = rowButtonModifier,
            onClick = onMerge,
        )
    }
    // The outer column holds the optional OK button and the actions block, separated by a space8
    // gap, with the same padding as the settled footer.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = horizontalPadding,
                    vertical = spacing.space16,
                ),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null okLabel omits the button entirely, leaving onOk unreachable.
        if (okLabel != null) {
            TangleButton(
                text = okLabel,
                onClick = onOk,
                modifier = Modifier.fillMaxWidth(),
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
                maxLines = 1,
            )
        }
        if (stacked) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each button gets a plain Modifier here, so it takes its own natural width, one
                // per line.
                actionButtons(Modifier)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                // Modifier.weight comes from RowScope, so it must be built inside this Row. It
                // splits the row width left after the two space8 gaps evenly: each of the three
                // buttons gets (width − 2 × space8) / 3.
                actionButtons(Modifier.weight(1f))
            }
        }
    }
}
