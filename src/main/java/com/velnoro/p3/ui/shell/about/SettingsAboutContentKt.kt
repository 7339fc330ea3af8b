package com.velnoro.p3.ui.shell.about

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem

@Composable
fun SettingsAboutContent(
    state: AboutState,
    title: String,
    onCopyrightClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A placeholder is requested only when loading has finished and the list is empty, for
        // example loading false with zero items; while loading, no placeholder is asked for.
        AboutArtworkMatrix(
            artwork = state.artwork,
            showPlaceholder = !state.isArtworkLoading && state.artwork.isEmpty(),
            artworkMode = state.artworkMode,
            physics = AboutPhysicsSettings(),
            modifier = Modifier.fillMaxSize()
        )
        AboutContrastLayer(modifier = Modifier.fillMaxSize())
        AboutAppContent(title, modifier = Modifier.align(Alignment.Center))
        AboutCopyright(
            onClick = onCopyrightClick,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = TangleDesignSystem.spacing.large)
        )
    }
}
