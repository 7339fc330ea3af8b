/*
 * Maps each role on the compact Library screen to a Compose Color, mostly by pointing at a
 * Palettes token and in a few cases by applying a fixed alpha to one. Every entry is a val of a
 * singleton object, so it is computed once when LibraryColors is first accessed and then shared by
 * all callers. Many roles point at the same token, so editing a token in Palettes changes every
 * role built on it.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/**
 * Color tokens for the compact Library screen, mostly taken from the design-system palettes.
 */
object LibraryColors {
    // Ink / emphasis
    val primaryAccent = Palettes.BrandPalette.primaryAccent
    val secondaryAccent = Palettes.BrandPalette.secondaryAccent
    val tertiaryAccent = Palettes.BrandPalette.secondaryAccent

    // Brand
    val brandBlue = Palettes.BrandPalette.brandBlue
    val brandBlueDark = Palettes.BrandPalette.brandBlueDark
    val brandGreen = Palettes.BrandPalette.brandGreen
    val brandRed = Palettes.BrandPalette.brandRed
    val brandNeutral = Palettes.BrandPalette.brandNeutral

    // Brand highlights
    private val highlightBase = Palettes.PrimaryScale.highlightBase
    val highlightContrast = Palettes.PrimaryScale.highlightContrast
    val highlightStrong = Palettes.PrimaryScale.highlightStrong
    val highlightSoft = Palettes.PrimaryScale.highlightSoft
    val brandGray = Palettes.BrandPalette.brandGreen

    // Semantic ink and borders
    val inkMuted = Palettes.SurfacePalette.inkMuted
    val inkSubtle = Palettes.BrandPalette.inkSubtle
    val inkDisabled = Palettes.SurfacePalette.inkDisabled
    /**
     * Color.copy keeps the RGB of secondaryAccent and replaces only its alpha, so at 0.96f about 4
     * percent of whatever lies beneath the overlay shows through.
     */
    val overlayDim = Palettes.BrandPalette.secondaryAccent.copy(alpha = 0.96f)
    val borderSubtle = Palettes.BrandPalette.brandNeutral
    val borderStrong = Palettes.BrandPalette.inkSubtle

    // Surfaces / interactions
    val surfaceRaised = Palettes.PrimaryScale.iconStrong
    /**
     * Same source and 0.92f alpha as fillHover; the two are separate values, so editing one leaves
     * the other unchanged.
     */
    val surfaceHover = Palettes.BrandPalette.primaryAccent.copy(alpha = 0.92f)
    /**
     * Same source and 0.6f alpha as fillDisabled, so a disabled surface is drawn at 60 percent
     * opacity over its background.
     */
    val surfaceDisabled = Palettes.BrandPalette.brandBlue.copy(alpha = 0.6f)

    // Text
    val textPrimary = Palettes.BrandPalette.brandNeutral
    val textSecondary = Palettes.BrandPalette.inkSubtle
    val textTertiary = Palettes.BrandPalette.primaryAccent
    val textLink = Palettes.PrimaryScale.highlightStrong
    val textInverse = Palettes.PrimaryScale.highlightSoft

    // Icon
    val iconMuted = Palettes.SurfacePalette.inkMuted
    val iconStrong = Palettes.PrimaryScale.iconStrong
    val statusSuccess = Palettes.StatusPalette.success
    val iconAccent = Palettes.BrandPalette.primaryAccent

    // Semantic text highlights
    val textError = Palettes.PrimaryScale.highlightStrong
    val textWarning = Palettes.PrimaryScale.highlightSoft
    val textInfo = Palettes.PrimaryScale.highlightContrast

    // Action fills
    val fillPressed = Palettes.BrandPalette.primaryAccent
    val fillHover = Palettes.BrandPalette.primaryAccent.copy(alpha = 0.92f)
    val fillDisabled = Palettes.BrandPalette.brandBlue.copy(alpha = 0.6f)
    val fillSelected = Palettes.PrimaryScale.highlightContrast

    // The compact top bar, tiles, cards and avatar
    val barBackground = Palettes.BrandPalette.primaryAccent.copy(alpha = 0.94f)
    val actionTint = Palettes.BrandPalette.brandNeutral
    val chevron = Palettes.SurfacePalette.inkMuted
    val avatarBackground = Palettes.PrimaryScale.highlightStrong
    val avatarContent = Palettes.BrandPalette.brandNeutral
    val gradientStart = Palettes.PrimaryScale.tone10
    val cardBackground = Palettes.BrandPalette.secondaryAccent
    val tileBackground = Palettes.BrandPalette.primaryAccent
    val toSave = Palettes.PrimaryScale.highlightContrast

    // Fixed swatches
    val blackSwatch = Color(0xFF2A1F0A)
    val whiteSwatch = Color(0xFF5C3D0A)
    val fillOverlay = Palettes.OverlayPalette.fillOverlay
}
