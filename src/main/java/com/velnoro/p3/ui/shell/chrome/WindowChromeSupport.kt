/*
 * Supplies the main window's title-bar drag area, preferred size and minimize action, with the
 * object's members forwarding to the top-level functions below. The drag area wraps content in a
 * WindowDraggableArea whose modifier reacts only to double clicks. The size is a fixed 1200 by 800
 * plus an optional extra height, and minimizing sets the frame's ICONIFIED bit.
 */
package com.velnoro.p3.ui.shell.chrome

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowScope
import java.awt.Dimension
import java.awt.Frame

/** The window chrome's helpers as the main window reaches them. */
object WindowChromeSupport {
    @Composable
    fun DesktopWindowTitleBarDragArea(
        windowScope: WindowScope,
        modifier: Modifier,
        onDoubleClick: () -> Unit,
        content: @Composable () -> Unit,
    ) = com.velnoro.p3.ui.shell.chrome.DesktopWindowTitleBarDragArea(windowScope, modifier, onDoubleClick, content)

    /** The smallest window: the chrome's height is added where the chrome is drawn. */
    fun preferredWindowSize(includeShellChrome: Boolean, shellChromeHeight: Int): Dimension =
        com.velnoro.p3.ui.shell.chrome.preferredWindowSize(includeShellChrome, shellChromeHeight)

    fun minimizeWindow(frame: Frame) = iconify(frame)
}

@Composable
fun DesktopWindowTitleBarDragArea(
    windowScope: WindowScope,
    modifier: Modifier,
    onDoubleClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    windowScope.WindowDraggableArea(
        modifier =
            clickableWithoutIndication(
                modifier = modifier,
                onDoubleClick = onDoubleClick,
                interactionSource = interactionSource,
            ),
    ) {
        content()
    }
}

/**
 * Example: preferredWindowSize(true, 40) gives 1200 by 840, while with false the height stays 800
 * whatever the second argument is.
 */
fun preferredWindowSize(previewModeRequested: Boolean, devFlavorBannerHeight: Int): Dimension =
    Dimension(
        1200,
        800 + if (previewModeRequested) devFlavorBannerHeight else 0,
    )

/**
 * A single click does nothing and shows no indication, so only a double click acts, by calling
 * onDoubleClick.
 */
fun clickableWithoutIndication(
    modifier: Modifier,
    onDoubleClick: () -> Unit,
    interactionSource: MutableInteractionSource,
) = modifier.combinedClickable(
    interactionSource = interactionSource,
    indication = null,
    onClick = {},
    onDoubleClick = onDoubleClick,
)

fun iconify(frame: Frame) {
    // ORing keeps the frame's other state bits, such as maximized, while adding ICONIFIED.
    frame.extendedState = frame.extendedState or Frame.ICONIFIED
}
