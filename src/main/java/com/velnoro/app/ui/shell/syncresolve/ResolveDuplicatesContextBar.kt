/*
 * Draws the header for the duplicate-resolution screen. In compact chrome with an open pair, it
 * draws a short row with a back arrow, a title and the pair's label. Otherwise it passes titles to
 * WorkspaceContextBar, whose wording and subtitle depend on the chrome, along with two action
 * buttons. The scan button calls onScan. The auto-resolve button hands the current count to
 * countState.setPositiveCount. Both buttons are disabled while a scan or an analysis is running.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactBackArrow
import com.velnoro.app.ui.shell.contextbar.WorkspaceContextBar
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

@Composable
internal fun ResolveDuplicatesContextBar(
    count: Int,
    scanning: Boolean,
    analysing: Boolean,
    countState: ResolveDuplicatesCountState,
    onBack: () -> Unit,
    onScan: () -> Unit,
    reviewedCount: Int = 0,
    pendingCount: Int = 0,
    detailState: ResolveDuplicatesDetailState? = null,
) {
    // Only ShellChrome.Compact counts as compact; any other chrome value gets the wide layout.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // A null detailState gives a null openPair, so the normal context bar is shown.
    val openPair = detailState?.openPair
    // In compact chrome an open pair shows its own header instead of the context bar.
    if (isCompact && openPair != null) {
        // Returning here skips the context bar entirely, so the scan and auto-resolve buttons
        // can't be reached while a pair is open in compact chrome.
        CompactOpenPairHeader(openPair)
        return
    }
    // Compact chrome drops the subtitle (null text and showSubtitle false) and lets the title wrap
    // to two lines; wide chrome shows a one-line title plus the description.
    WorkspaceContextBar(
        "Sync & resolve",
        onBack,
        if (isCompact) "Review duplicates" else "Resolve duplicates",
        if (isCompact) null else "Review possible duplicate tracks and decide what to do with them.",
        showSubtitle = !isCompact,
        titleMaxLines = if (isCompact) 2 else 1,
    ) {
        ContextBarActions(onScan, scanning, analysing, count, countState)
    }
}

@Composable
private fun ContextBarActions(
    onScan: () -> Unit,
    scanning: Boolean,
    analysing: Boolean,
    count: Int,
    countState: ResolveDuplicatesCountState,
) {
    val icons = AppIcons.instance
    // Scanning and analysing each disable the button, but its spinner shows only while scanning.
    TangleButton(
        text = "Scan for duplicates",
        onClick = onScan,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        enabled = !scanning && !analysing,
        loading = scanning,
        leadingIcon = icons.magnifyingGlass,
        trailingIcon = null,
    )
    // The label follows the count: a count of 3 reads "Auto-resolve 3", and a count of 0 reads "No
    // likely duplicates" and also disables the button.
    TangleButton(
        text = if (count > 0) "Auto-resolve $count" else "No likely duplicates",
        onClick = remember(countState, count) { { countState.setPositiveCount(count) } },
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Filled,
        tone = TangleButtonTone.Brand,
        enabled = count > 0 && !scanning && !analysing,
        loading = analysing,
        leadingIcon = icons.magicWand(),
        trailingIcon = null,
    )
}

@Composable
private fun CompactOpenPairHeader(openPair: ResolveDuplicatesOpenPair) {
    // A fixed 48dp row with a 4dp start inset keeps the back arrow near the edge, and the gutter
    // spacing sits on the end side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(
                start = 4.dp,
                end = TangleDesignSystem.spacing.gutter,
            )
            .testTag("resolve-duplicates-open-pair-header"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow calls the pair's own onBack, not the screen's onBack passed to the context
        // bar.
        CompactBackArrow(
            onBack = openPair.onBack,
            backTestTag = "resolve-duplicates-detail-back",
        )
        // weight(1f) lets the title fill the leftover width and pushes the label to the end, and
        // the ellipsis shortens the title instead of the label.
        TangleText(
            text = "Review duplicates",
            style = TangleDesignSystem.typography.title(),
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
        )
        TangleText(
            text = openPair.label,
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
    }
}
