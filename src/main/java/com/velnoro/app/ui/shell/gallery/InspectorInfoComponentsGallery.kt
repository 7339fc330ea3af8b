/*
 * Lays out sample instances of the inspector info components in one full-width column: an item
 * with a database icon, a tip, a slot-based card, and a caption that says how the card is meant to
 * be used.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.ui.shell.inspector.InspectorInfoCard
import com.velnoro.ui.shell.inspector.InspectorInfoItem
import com.velnoro.ui.shell.inspector.InspectorInfoTip

@Composable
internal fun InspectorInfoComponentsGallery() {
    // Spacing is read from the design system, so the gaps between samples follow its 16 token.
    val spacing = TangleDesignSystem.spacing

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
    ) {
        InspectorInfoItem(
            title = "Source changes",
            body = "Changes made directly in a source are not tracked in Tangle.",
            icon = AppIcons.database,
        )
        InspectorInfoTip(
            text = "Review source changes before syncing again.",
        )
        // Header and content are passed as stored lambdas from InspectorInfoGalleryComposables
        // rather than written inline, so the card only places what the caller supplies.
        InspectorInfoCard(
            header = InspectorInfoGalleryComposables.syncStatusLambda,
            content = InspectorInfoGalleryComposables.duplicateTracksLambda,
        )
        TangleText(
            text = "Info Card uses composable slots; the parent owns content and product behavior.",
            style = TangleDesignSystem.typography.caption,
        )
    }
}
