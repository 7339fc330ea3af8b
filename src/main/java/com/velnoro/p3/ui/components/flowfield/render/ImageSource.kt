/*
 * Declares how Skia images are loaded, fetched and removed by source string.
 */
package com.velnoro.p3.ui.components.flowfield.render

import org.jetbrains.skia.Image

interface ImageSource {
    fun loadImage(source: String): Image?

    fun getImage(): Image?

    fun removeImage(source: String)
}
