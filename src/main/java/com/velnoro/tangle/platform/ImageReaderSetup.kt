package com.velnoro.tangle.platform

import javax.imageio.ImageIO

/** Prepares ImageIO before the first image is read. */
object ImageReaderSetup {
    fun install() {
        // Decoding in memory avoids a temporary file per image read from a stream.
        ImageIO.setUseCache(false)
        // Registers the image readers that the class path brings, so artwork in those formats
        // decodes too.
        ImageIO.scanForPlugins()
    }
}
