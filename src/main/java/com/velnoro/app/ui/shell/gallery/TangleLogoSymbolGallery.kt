/*
 * Draws the logo symbol at a fixed 200dp width and tags it "tangle-logo-symbol-gallery" so UI
 * tests can find that node by tag.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.shell.branding.TangleLogoSymbol

@Composable
fun TangleLogoSymbolGallery() {
    TangleLogoSymbol(
        modifier = Modifier
            .width(200.dp)
            .testTag("tangle-logo-symbol-gallery"),
    )
}
