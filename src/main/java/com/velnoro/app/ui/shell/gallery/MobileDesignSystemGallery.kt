/*
 * Lays out a phone design-system gallery as a series of titled GalleryComponentRow sections, some
 * showing desktop and mobile variants side by side and others showing phone-only samples.
 * MobileDesignSystemGallery is the entry point and passes its preferStaticLiquidGlass flag only to
 * BottomSheetGallery. dialogGallery draws a fixed confirmation dialog from a DialogScenarioSpec,
 * and BottomSheetGallery draws a handle above content supplied by BottomSheetGalleryComposables.
 * Every click handler here is an empty lambda, so the samples show a fixed state and never change
 * it.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBottomNavigation
import com.velnoro.p3.ui.designsystem.components.TangleBottomNavigationItem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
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
    // Read once and reused for the column gaps and the label spacing in both two-column sections
    // below.
    val spacing = TangleDesignSystem.spacing
    // An introductory line drawn in tone4 of the dark primary palette rather than the default text
    // colour.
    TangleText(
        text = "Phone-specific components and layouts. Shared components remain in Components.",
        style = TangleDesignSystem.typography.body(),
        color = DesignColors.DarkTheme.DarkPrimary.tone4)
    // Desktop on the left and mobile on the right. Both columns have weight 1f, so they split the
    // width left after the space16 gap equally; for example, a 400-wide row with a 16 gap gives
    // each column 192.
    GalleryComponentRow(title = "Context bar") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.space16),
            verticalAlignment = Alignment.Top) {
            // Modifier.weight is available here only because this Column is a direct child of the
            // Row.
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
    // The selected tab and the player tab are different items, so one sample shows both the
    // selected look and the playing indicator.
    GalleryComponentRow(title = "Bottom navigation") {
        // Three tabs; only the last shows the playing indicator, so the gallery shows the player
        // tab's variant next to two plain tabs.
        val items = listOf(
            TangleBottomNavigationItem(
                id = "Collection",
                label = "Collection",
                icon = AppIcons.house,
                selectedIcon = AppIcons.houseFill,
                testTag = "gallery-bottom-nav-collection"),
            TangleBottomNavigationItem(
                id = "Tracks",
                label = "Tracks",
                icon = AppIcons.musicNotes,
                selectedIcon = AppIcons.musicNotesFill,
                testTag = "gallery-bottom-nav-tracks"),
            TangleBottomNavigationItem(
                id = "Player",
                label = "Player",
                icon = AppIcons.disc,
                selectedIcon = AppIcons.discFill,
                testTag = "gallery-bottom-nav-player",
                playingIndicator = true))
        // Must equal one item's id ("Tracks") if the sample is to show the second tab selected;
        // onTabSelected is a no-op, so the selection never changes.
        val selectedId = "Tracks"
        TangleBottomNavigation(
            items = items,
            selectedId = selectedId,
            onTabSelected = {})
    }
    // Uses the same two-column split as the context bar section, pairing the desktop dialog with
    // the phone bottom sheet.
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
                // The bottom sheet gets the caller's preferStaticLiquidGlass flag; the desktop
                // dialog beside it does not take the flag.
                BottomSheetGallery(preferStaticLiquidGlass)
            }
        }
    }
    GalleryComponentRow(title = "Mini player") {
        // The last four sections each call a lambda held on MobileDesignSystemGalleryComposables
        // directly inside the row's content.
        MobileDesignSystemGalleryComposables.miniPlayerSectionLambda()
    }
    GalleryComponentRow(title = "Selection bar") {
        MobileDesignSystemGalleryComposables.selectionBarSectionLambda()
    }
    GalleryComponentRow(title = "Shared list") {
        MobileDesignSystemGalleryComposables.sharedListSectionLambda()
    }
    GalleryComponentRow(title = "Combine lists") {
        MobileDesignSystemGalleryComposables.combineSectionLambda()
    }
}

/** The desktop dialog beside the phone's sheet: a [DialogScenarioSpec]'s title, body and buttons on the dialog's surface. */
@Composable
internal fun dialogGallery() {
    // With destructive set to true, the primary button below takes the Destructive tone instead of
    // Brand.
    val spec = DialogScenarioSpec("Remove from library?", "The track stays in its source.", "Remove", "Cancel", destructive = true)
    val spacing = TangleDesignSystem.spacing
    // One shape is passed to both background and border, so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.dialog)
    // Background and border come before padding in the modifier chain, so they cover the whole
    // padded box while space16 insets only the text and buttons.
    Column(
        Modifier.fillMaxWidth().background(DesignColors.Background.Surface.base, shape)
            .border(TangleDesignSystem.dimensions.borderWidth, DesignColors.ContrastTheme.ContrastPrimary.tone3, shape)
            .padding(spacing.space16),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        TangleText(spec.title, style = TangleDesignSystem.typography.title)
        TangleText(spec.body, style = TangleDesignSystem.typography.body())
        // spacedBy with Alignment.End packs the buttons against the end edge with space8 between
        // them. Because dismiss is placed first, the primary action ends up outermost.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.space8, Alignment.End)) {
            // Ghost appearance with the Neutral tone keeps the dismiss action visually below the
            // primary one.
            TangleButton(spec.dismissLabel, onClick = {}, appearance = TangleButtonAppearance.Ghost, tone = TangleButtonTone.Neutral)
            TangleButton(spec.primaryLabel, onClick = {}, tone = if (spec.destructive) TangleButtonTone.Destructive else TangleButtonTone.Brand)
        }
    }
}

/**
 * The phone's bottom sheet: its handle over the sheet's content ([BottomSheetGalleryComposables]). With
 * [preferStaticLiquidGlass] the sheet is drawn opaque, otherwise slightly see-through as over a page.
 */
@Composable
internal fun BottomSheetGallery(preferStaticLiquidGlass: Boolean) {
    val spacing = TangleDesignSystem.spacing
    // Only the top corners are rounded, so the bottom edge of the sheet stays square.
    val shape = RoundedCornerShape(topStart = TangleDesignSystem.radii.dialog, topEnd = TangleDesignSystem.radii.dialog)
    Column(
        Modifier.fillMaxWidth()
            .background(DesignColors.Background.Surface.base.copy(alpha = if (preferStaticLiquidGlass) 1f else 0.92f), shape)
            .padding(spacing.space16),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The handle has no content, so its size comes from the inner padding alone: 2×space16
        // wide and 2×space2 tall. The bottom space4 padding sits outside the background, which
        // adds an undrawn gap under the pill on top of the column's space12 spacing.
        Box(Modifier.padding(bottom = spacing.space4).background(DesignColors.ContrastTheme.ContrastPrimary.tone3, RoundedCornerShape(spacing.space2)).padding(horizontal = spacing.space16, vertical = spacing.space2))
        // Called after the handle, so the content sits below it, centred horizontally like the
        // handle.
        BottomSheetGalleryComposables.contentLambda()
    }
}
