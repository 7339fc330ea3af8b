package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTableSlotCell
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication

@Composable
private fun SearchEverywhereArtworkPlaybackButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    background: Color,
) {
    // The Box fills its parent so the whole artwork area, not just the icon, is the click target;
    // no indication is shown on press.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoIndication(onClick)
            .semantics { playButtonSemantics(label) },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's description is null because the Box above already supplies the label through
        // its semantics, so screen readers announce the action once rather than twice.
        TangleIcon(icon = icon, contentDescription = null, size = TangleIconSize.Icon24, tint = background)
    }
}

@Composable
private fun SearchEverywhereAlbumCell(title: String, subtitle: String, modifier: Modifier) {
    // Corners are square and the border is transparent so the cell draws no visible frame.
    TangleTableSlotCell(
        cellConfig = CellConfig(),
        modifier = modifier,
        cornerRadius = 0.dp,
        borderColor = Color.Transparent,
    ) { AlbumCellText(title, subtitle) }
}
