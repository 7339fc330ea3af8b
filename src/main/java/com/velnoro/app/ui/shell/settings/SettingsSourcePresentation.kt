/*
 * Compose building blocks for settings source screens: two layout hosts that wrap caller content,
 * a static view shown while a source's imported data is being removed, and composition locals that
 * hand callbacks and an index down the tree. The locals are static, so changing a provided value
 * recomposes the whole subtree beneath the provider.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag

/**
 * Defaults to null, so readers must check for a handler before invoking it.
 */
internal val LocalTagClickHandler = staticCompositionLocalOf<((Tag) -> Unit)?> { null }

/**
 * The display name is exactly the key that childKeyForTag returns for the tag.
 */
internal fun tagDisplayName(tag: Tag): String = childKeyForTag(tag)

@Composable
internal fun SettingsEmbeddedSourceHost(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

@Composable
internal fun SettingsSourceNotConfiguredBox(
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Centered mode fills all available space and centers the content both ways; otherwise content
    // stacks from the top in a width-filling column.
    if (centered) {
        Box(
            modifier = modifier.fillMaxWidth().fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

@Composable
internal fun SettingsSourceRemovingState(
    sourceName: String,
    modifier: Modifier = Modifier,
    shimmer: Boolean = false,
) {
    // The test tag lets UI tests find this state while removal runs.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("settings:source-removing-state"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TangleText(
            text = "Removing $sourceName…",
            style = TangleDesignSystem.typography.heading.copy(textAlign = TextAlign.Center),
        )
        // Width is capped at 240dp, so the bar fills narrow layouts but stops growing on wide
        // ones.
        TangleProgressBar(
            modifier = Modifier
                .widthIn(max = 240.dp)
                .fillMaxWidth(),
            showShimmer = shimmer,
        )
        TangleText(
            text = "Tangle is removing the tracks and lists it imported from $sourceName.",
            style = TangleDesignSystem.typography.body.copy(textAlign = TextAlign.Center),
            color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
    }
}

/**
 * Defaults to a no-op lambda, so callers can invoke it without a null check, unlike
 * LocalTagClickHandler.
 */
internal val LocalOnItemAction = staticCompositionLocalOf<(SettingsDestination) -> Unit> { {} }

/**
 * Reads as 0 wherever no provider supplies an index.
 */
internal val LocalSourceIndex = staticCompositionLocalOf<Int> { 0 }
