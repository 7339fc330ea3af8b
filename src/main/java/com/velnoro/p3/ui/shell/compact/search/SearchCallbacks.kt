/*
 * Bundles the action and click handlers and the composable artwork slots that both row renderers
 * hand to each row they draw.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SearchCallbacks(
    val onAction: (CompactSearchAction) -> Unit,
    val onResultClick: (String) -> Unit,
    val onLibraryTrackClick: (String) -> Unit,
    val resultArtwork: @Composable (String, Modifier) -> Unit,
    val libraryArtwork: @Composable (String, Modifier) -> Unit,
)
