/*
 * Defines a fixed phone width, a list of labelled selection bar states, and a gallery composable.
 * The gallery shows a note on phone behaviour, then renders selectionBarContent with the chrome
 * composition local set to Compact.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.SelectionBarContext
import com.velnoro.player.ui.shell.compact.SelectionBarState
import com.velnoro.player.ui.shell.compact.buildSelectionBarState
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals.chromeLocal

val compactWidth = 390.dp

/**
 * Each entry pairs a caption with the state buildSelectionBarState makes from a context and a
 * selected count. For example, Hidden with 2 gives the two-selected hidden-tracks case, and the
 * last entry covers a count of zero.
 */
val selectionBarStates: List<Pair<String, SelectionBarState>> =
    listOf(
        "Library, one selected" to buildSelectionBarState(SelectionBarContext.Library, 1),
        "Playlist, three selected (Merge, Remove)" to buildSelectionBarState(SelectionBarContext.List, 3),
        "Hidden tracks, two selected (Merge, Unhide)" to buildSelectionBarState(SelectionBarContext.Hidden, 2),
        "Nothing selected yet" to buildSelectionBarState(SelectionBarContext.List, 0),
    )

/** The compact selection swap, phone only. */
@Composable
fun SelectionBarGallery() {
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        // Uses body typography and tone4, where the card gallery's notes use caption typography
        // and tone6.
        TangleText(
            text = "Phone only. While selecting, the header replaces the page title and the bar takes the place of the mini player and tab bar.",
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // Everything inside this block reads ShellChrome.Compact from chromeLocal, so the
        // selection content renders its compact variant wherever the gallery is hosted.
        CompositionLocalProvider(chromeLocal provides ShellChrome.Compact) {
            SelectionBarGalleryComposables.selectionBarContent()
        }
    }
}
