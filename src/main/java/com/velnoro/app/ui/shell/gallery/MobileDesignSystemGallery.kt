package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBottomNavigation
import com.velnoro.p3.ui.designsystem.components.TangleBottomNavigationItem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.compact.explore.ContextBarGallerySample
import com.velnoro.app.ui.shell.contextbar.LibraryContextBarGallerySample

/**
 * Gallery of phone-specific design system components, showing desktop and mobile variants side by side.
 */
@Composable
fun MobileDesignSystemGallery(preferStaticLiquidGlass: Boolean) {
    // Read once and reused by every row and column below, so gaps stay on the shared space16 and
    // space8 tokens.
    val spacing = TangleDesignSystem.spacing
    TangleText(
        text = "Phone-specific components and layouts. Shared components remain in Components.",
        style = TangleDesignSystem.typography.body(),
        color = DesignColors.DarkTheme.DarkPrimary.tone4)
    // Each paired section lays out a desktop sample on the left and its mobile counterpart on the
    // right, in one row aligned to the top.
    GalleryComponentRow(title = "Context bar") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.space16),
            verticalAlignment = Alignment.Top) {
            // Both columns take weight 1f, so each variant gets half the row width minus the
            // space16 gap, keeping desktop and mobile the same size for comparison.
            Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.spacedBy(spacing.space8), horizontalAlignment = Alignment.Start) {
                TangleText(
                    text = "Desktop",
                    style = TangleDesignSystem.typography.label())
                LibraryContextBarGallerySample()
            }

            Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.spacedBy(spacing.space8), horizontalAlignment = Alignment.Start) {
                TangleText(
                    text = "Mobile",
                    style = TangleDesignSystem.typography.label())
                ContextBarGallerySample()
            }
        }
    }
    GalleryComponentRow(title = "Bottom navigation") {
        // Three tabs; only the last is flagged isPersistentQueue and isMiniPlayer, so the gallery
        // shows the player tab's variant next to two plain tabs.
        val items = listOf(
            TangleBottomNavigationItem(
                label = "Collection",
                contentDescription = "Select",
                icon = AppIcons.house,
                selectedIcon = AppIcons.houseFill,
                testTag = "gallery-bottom-nav-collection"),
            TangleBottomNavigationItem(
                label = "Tracks",
                contentDescription = "Explore",
                icon = AppIcons.musicNotes,
                selectedIcon = AppIcons.musicNotesFill,
                testTag = "gallery-bottom-nav-tracks"),
            TangleBottomNavigationItem(
                label = "Player",
                contentDescription = "Listen",
                icon = AppIcons.disc,
                selectedIcon = AppIcons.discFill,
                testTag = "gallery-bottom-nav-player",
                isPersistentQueue = true,
                isMiniPlayer = true))
        // Must equal one item's label ("Tracks"), not its contentDescription ("Explore"), if the
        // sample is to show the second tab selected; onItemSelected is a no-op, so the selection
        // never changes.
        val selectedId = "Tracks"
        TangleBottomNavigation(
            items = items,
            selectedId = selectedId,
            onItemSelected = {},
            preferStaticLiquidGlass = preferStaticLiquidGlass)
    }
    GalleryComponentRow(title = "Dialog / bottom sheet") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.space16),
            verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.spacedBy(spacing.space8), horizontalAlignment = Alignment.Start) {
                TangleText(
                    text = "Desktop",
                    style = TangleDesignSystem.typography.label())
                dialogGallery()
            }

            Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.spacedBy(spacing.space8), horizontalAlignment = Alignment.Start) {
                TangleText(
                    text = "Mobile",
                    style = TangleDesignSystem.typography.label())
                // The bottom sheet gets the caller's preferStaticLiquidGlass flag, as does the
                // bottom navigation; the desktop dialog beside it does not take the flag.
                BottomSheetGallery(preferStaticLiquidGlass)
            }
        }
    }
    // The sections from here down show a single sample each, with no desktop counterpart beside
    // it.
    GalleryComponentRow(title = "Mini player") {
        MiniPlayerGallerySample()
    }
    GalleryComponentRow(title = "Selection bar") {
        SelectionBarGallerySample()
    }
    GalleryComponentRow(title = "Shared list") {
        SharedListGallerySample()
    }
    GalleryComponentRow(title = "Combine lists") {
        CombineListsGallerySample()
    }
}
