/*
 * Reads the app icon resource at AppWindowTitle's icon path and decodes it with Skia into a
 * Compose bitmap. It draws that bitmap, or a box filled with the secondary role color when loading
 * yields null.
 */
package com.velnoro.p3.ui.shell.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.velnoro.p3.ui.designsystem.tokens.FocalIdentity
import com.velnoro.p3.ui.shell.chrome.AppWindowTitle
import org.jetbrains.skia.Image as SkiaImage

fun loadAppIconBitmap(): ImageBitmap? = try {
    // A missing resource gives a null stream, so decoding is skipped and the result is null. Any
    // thrown decode error also becomes null.
    AboutSingleton::class.java.getResourceAsStream(AppWindowTitle.getIconPath())
        ?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
} catch (e: Throwable) { null }

@Composable
fun AboutAppIcon(modifier: Modifier = Modifier) {
    // remember decodes once when entering composition, not on every recomposition.
    val bitmap = remember { loadAppIconBitmap() }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = "Tangle", modifier = modifier)
    } else {
        Box(modifier.background(FocalIdentity.instance.roleSecondary))
    }
}
