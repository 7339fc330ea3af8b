/*
 * Holds a composable lambda that draws a bordered, center-aligned tap target holding a small
 * accent-filled circle with a plus icon. The public contentLambda is the only entry point, and it
 * calls the private content function, so callers pass the lambda instead of calling the composable
 * by name.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.tokens.values.fill.FillColors
import com.velnoro.p3.ui.designsystem.tokens.values.stroke.StrokeColors

// Composable content used by the bottom sheet gallery.
internal object BottomSheetGalleryComposables {

    /**
     * Stored as a value so the gallery can hand it around as slot content, and each time it is
     * invoked it composes BottomSheetGalleryContent.
     */
    val contentLambda: @Composable () -> Unit = {
        BottomSheetGalleryContent()
    }

    @Composable
    private fun BottomSheetGalleryContent() {
        // The outer box draws a subtle stroke border and takes taps without a ripple, but its
        // click handler is empty, so a tap changes nothing.
        Box(
            modifier = Modifier
                .border(
                    width = TangleDesignSystem.dimensions.borderWidth,
                    color = StrokeColors.subtle,
                )
                .clickableNoIndication { }
                .compactHitArea(),
            contentAlignment = Alignment.Center,
        ) {
            // A 12 dp corner radius on a 24 dp box is half the side, so the accent fill is drawn
            // as a full circle.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(
                        color = FillColors.accent,
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                TangleIcon(
                    imageVector = AppIcons.Plus,
                    contentDescription = "Add",
                    iconSize = TangleIconSize.Icon16,
                )
            }
        }
    }
}
