package com.velnoro.p3.ui.shell.branding

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.tangle_logo_symbol

/**
 * The logo mark, drawn from the `tangle_logo_symbol` drawable and scaled to fit
 * [modifier]'s bounds.
 */
@Composable
fun TangleLogoSymbol(
    modifier: Modifier = Modifier,
    /** Null when the mark is purely decorative. */
    contentDescription: String? = null,
) {
    // With Fit the whole mark stays visible in any bounds and keeps its aspect ratio, so it may
    // letterbox.
    Image(
        painter = painterResource(Res.drawable.tangle_logo_symbol),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
