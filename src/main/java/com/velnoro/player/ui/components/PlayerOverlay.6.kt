package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Bold
import com.adamglin.phosphoricons.bold.X
import com.velnoro.p3.ui.support.clickableNoIndication

// Close button that sits in the player and invokes the supplied action.
@Composable
private fun PlayerCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp
) {
    // The caller's modifier comes first, so its size and offset also bound the click target and
    // the hand pointer.
    Box(
        modifier = modifier
            .clickableNoIndication { onClick() }
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center
    ) {
        // The padding goes on the icon inside the clickable Box, so it widens the tap and hover
        // area around the glyph. The tint is fixed white and does not follow the theme.
        Icon(
            imageVector = PhosphorIcons.Bold.X,
            contentDescription = "Close",
            modifier = Modifier.padding(padding),
            tint = Color.White
        )
    }
}
