package com.velnoro.app

import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import kotlinx.coroutines.CoroutineScope

internal class FrameDecorationApplier(private val window: ComposeWindow) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the window on unchanged; all work happens in applyFrameDecoration.
        applyFrameDecoration(window)
    }

    companion object {
        fun makeFramelessWithDragSupport(window: ComposeWindow) = applyFrameDecoration(window)
    }
}

/**
 * Windows: the undecorated window gets its resize border and its minimise, maximise and snap
 * behaviour back (the thick-frame and caption-button styles) while the app draws its own title bar.
 */
internal fun applyFrameDecoration(window: ComposeWindow) {
    val hwnd = WinDef.HWND(Native.getComponentPointer(window))
    val style = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE)
    User32.INSTANCE.SetWindowLong(
        hwnd,
        WinUser.GWL_STYLE,
        style or WinUser.WS_THICKFRAME or WinUser.WS_MINIMIZEBOX or WinUser.WS_MAXIMIZEBOX,
    )
    // The frame is recalculated only when SetWindowPos is told it changed.
    User32.INSTANCE.SetWindowPos(
        hwnd, null, 0, 0, 0, 0,
        WinUser.SWP_NOMOVE or WinUser.SWP_NOSIZE or WinUser.SWP_NOZORDER or WinUser.SWP_FRAMECHANGED,
    )
}
