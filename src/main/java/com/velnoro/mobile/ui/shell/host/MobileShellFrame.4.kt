/*
 * Two private composables lay out pages for the compact shell. One fades its content through a
 * graphics layer and composes it only while visible. The other fills the available space, carries
 * a test tag and stacks a header and its content in one box.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.Constraints
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactPage
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.CompactTransitions
import kotlin.math.max

/** Search Everywhere page content, shown while [isVisible] and drawn at [alpha]. */
@Composable
private fun CompactSearchEverywherePage(
    isVisible: Boolean,
    alpha: Float,
    content: @Composable () -> Unit,
) {
    // The alpha is read inside the graphicsLayer block, so a changing alpha updates only the drawn
    // layer and does not change layout.
    Box(
        modifier = Modifier.graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center,
    ) {
        // With isVisible false, the content leaves composition entirely and loses its remembered
        // state, so an alpha of zero alone would keep it alive.
        if (isVisible) content()
    }
}

/** Page hosting a nested Sync resolve flow in the compact shell. */
@Composable
private fun CompactNestedSyncResolvePage(
    content: @Composable () -> Unit,
    header: @Composable () -> Unit,
    tag: String,
) {
    Box(modifier = Modifier.fillMaxSize().testTag(tag)) {
        // Box stacks children in call order with no offset, so content draws over the header and
        // may overlap it.
        header()
        content()
    }
}
