/*
 * Reads the window icon from the classpath at the path given by AppWindowTitle, resolved through
 * ResourceAnchor's class. It either sets the icon directly on a window or returns it as a list,
 * and it logs any failure and then carries on.
 */
package com.velnoro.app

import androidx.compose.ui.awt.ComposeWindow
import com.velnoro.p3.logging.AppLogger.Companion.logger
import com.velnoro.p3.ui.shell.chrome.AppWindowTitle
import java.awt.Image
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope

/** Loads the window icon from the classpath at startup. */
internal class WindowIconLoader(private val window: ComposeWindow) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val resourcePath = AppWindowTitle.getIconPath()
            // Null when no resource exists at the path; then no icon is set and nothing is logged.
            val stream = ResourceAnchor().javaClass.getResourceAsStream(resourcePath)
            if (stream != null) {
                val image = ImageIO.read(stream)
                window.setIconImage(image)
                stream.close()
            }
        } catch (e: Exception) {
            logger().warn("TangleMain") { iconFailureMessage(e) }
        }
    }

    private fun iconFailureMessage(e: Exception): String = "Failed to load window icon: ${e.message}"

    companion object {
        /** The window icon images for `Window.iconImages`; empty when the icon can't be read. */
        fun load(): List<Image> = try {
            // use closes the stream even if reading throws; a missing resource or an image that
            // ImageIO cannot decode becomes null, which orEmpty turns into an empty list.
            ResourceAnchor().javaClass.getResourceAsStream(AppWindowTitle.getIconPath())
                ?.use(ImageIO::read)
                ?.let(::listOf)
                .orEmpty()
        } catch (e: Exception) {
            logger().warn("TangleMain") { "Failed to load window icon: ${e.message}" }
            emptyList()
        }
    }
}
