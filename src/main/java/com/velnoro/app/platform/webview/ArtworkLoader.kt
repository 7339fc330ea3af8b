/*
 * Maps an artwork string to a remote or local image item and reads its bytes through the shared
 * loader.
 */
package com.velnoro.app.platform.webview

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.platform.net.UrlChecker
import com.velnoro.pipeline.ui.artwork.loadImageBytes

/** Loads artwork bytes from a file path or remote URL, with size limits. */
object ArtworkLoader {
    private const val MAX_ARTWORK_BYTES = 32L * 1024 * 1024 // 32 MB

    suspend fun loadArtwork(artwork: String): ByteArray? {
        val item: ImageItem = if (UrlChecker.isRemote(artwork)) {
            ImageItem.RemoteUrlItem(artwork)
        } else {
            // File URIs are parsed as URIs so percent-escapes decode; other strings are treated as
            // plain paths.
            val file = if (artwork.startsWith("file:")) {
                java.io.File(java.net.URI(artwork))
            } else {
                java.io.File(artwork)
            }
            // Directories, missing files and files over 32 MB return null before any read.
            if (!file.isFile || file.length() > MAX_ARTWORK_BYTES) return null
            ImageItem.FileImageItem(file.path)
        }
        return loadImageBytes(item)
    }
}
