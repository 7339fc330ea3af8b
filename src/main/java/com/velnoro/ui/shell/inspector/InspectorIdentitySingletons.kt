package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import com.velnoro.p3.ui.shell.branding.TangleLogoSymbol

/**
 * Inspector identity hero: the shared TangleLogo drawn over a wider,
 * blurred and faded copy of itself.
 */
object InspectorIdentitySingletons {

    /**
     * Both logo layers and the box share the 1.1122676 aspect ratio, so they differ only in width;
     * change it in all three places together. The blur layer uses requiredWidth so it can exceed
     * the box's width constraint, and Unbounded blur lets it spread past its bounds; TopCenter
     * keeps the wider copy centred over the sharp one.
     */
    val content: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .width(InspectorIdentity.trackArtworkSize)
                .aspectRatio(1.1122676f),
            contentAlignment = Alignment.TopCenter
        ) {
            // Blur layer: wider render, blurred without clipping and faded.
            TangleLogoSymbol(
                modifier = Modifier
                    .requiredWidth(InspectorIdentity.heroSize)
                    .aspectRatio(1.1122676f)
                    .blur(InspectorIdentity.blurRadius, BlurredEdgeTreatment.Unbounded)
                    .alpha(0.4f)
            )
            // Sharp layer on top.
            TangleLogoSymbol(
                modifier = Modifier
                    .width
(InspectorIdentity.trackArtworkSize)
                    .aspectRatio(1.1122676f)
            )
        }
    }
}
