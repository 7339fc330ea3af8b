package com.velnoro.app.ui.shell.gallery

import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossTouchCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText

/**
 * The Design System Gallery workspace's pane: the desktop gallery pages and the phone's in one
 * scrolling column, each under its name.
 */
@Composable
fun DesignSystemGallery(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).testTag("design-system-gallery"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
    ) {
        GalleryComponentRow(title = "Table cells") { TableCellsGallery() }
        GalleryComponentRow(title = "Slider") { SliderGallery() }
        GalleryComponentRow(title = "Logo symbol") { TangleLogoSymbolGallery() }
        GalleryComponentRow(title = "Sauce Boss card") { SauceBossCardGallery() }
        GalleryComponentRow(title = "Sauce Boss touch card") { SauceBossTouchCard(code = "lost-in-the-sauce") }
        GalleryComponentRow(title = "Inspector info") { InspectorInfoComponentsGallery() }
        GalleryComponentRow(title = "Onboarding progress") { OnboardingProgressGallery(animate = true) }
        GalleryComponentRow(title = "Account footer") { AccountFooterGallery() }
        // The phone pages (context bar, bottom navigation, sheet, mini player, selection bar, shared list, Combine lists).
        GalleryComponentRow(title = "Phone") { MobileDesignSystemGallery(preferStaticLiquidGlass = false) }
    }
}

/** One gallery section: its [title] over the samples that [content] draws. */
@Composable
internal fun GalleryComponentRow(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        TangleText(title, style = TangleDesignSystem.typography.title)
        content()
    }
}
