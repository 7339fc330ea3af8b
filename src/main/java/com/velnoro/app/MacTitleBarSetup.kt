package com.velnoro.app

import androidx.compose.ui.awt.ComposeWindow
import com.velnoro.fileimport.ui.window.repositionButtons
import com.velnoro.p3.logging.AppLogger.Companion.logger
import java.awt.Color
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Makes the macOS title bar transparent with full-window content, offsets the
 * native window buttons and sets an opaque background on the window, its
 * `rootPane` and `contentPane`.
 */
internal class MacTitleBarSetup(private val window: ComposeWindow) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        enableMacWindowStyle()

        with(window) {
            // These client properties let content draw under a transparent, untitled title bar.
            rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            rootPane.putClientProperty("apple.awt.windowTitleVisible", false)

            // The first attempt may fail if the native buttons are not yet laid out.
            val ok = repositionButtons(this, MAC_BUTTON_X, MAC_BUTTON_Y)
            // Tries again after a short delay; only logs when both attempts fail.
            delay(100)
            val okAfterDelay = repositionButtons(this, MAC_BUTTON_X, MAC_BUTTON_Y)
            if (!ok && !okAfterDelay) {
                logger().warn("TangleMain") { macOsFailureMessage() }
            }

            // One colour for window, rootPane and contentPane, so no mismatched strip shows under
            // the transparent title bar.
            val panelBg = Color(10, 16, 28)
            background = panelBg
            contentPane.background = panelBg
            rootPane.background = panelBg
            // Opaque panes paint their background instead of showing what is behind them.
            rootPane.isOpaque = true
            (contentPane as? JComponent)?.isOpaque = true
            // Removing the border stops it drawing a frame around the full-window content.
            rootPane.border = null
        }
    }

    private fun macOsFailureMessage(): String = "Failed to offset native macOS window buttons."


    private companion object {
        /** Horizontal offset passed to [repositionButtons]. */
        const val MAC_BUTTON_X: Double = 8.0

        /** Vertical offset passed to [repositionButtons]. */
        const val MAC_BUTTON_Y: Double = 8.0
    }
}

/**
 * The dark appearance for the app's windows, so the native title-bar buttons suit the dark panel
 * colour that [MacTitleBarSetup] sets.
 */
private fun enableMacWindowStyle() {
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
}
