package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 * Size tokens - all sizing values in density-independent pixels (dp).
 * 
 * Hierarchy:
 * - CORE TOKENS: Generic sizes, essential building blocks
 * - FEATURE TOKENS: Specific components
 * 
 * Best Practice: Define core tokens first, then use composition when combining
 * multiple tokens. Avoid duplication of individual values.
 */
object SizeTokens {

    /** The widest a tooltip grows before its text is cut. */
    val tooltipMaxWidth = InputSizes.size300
    
    //region [CORE] Icon Size Scale
    /**
     * Core icon size tokens.
     * Multiple sizes support different contexts and user needs.
     */
    object IconSizes {
        /**
         * Sizes grow in steps rather than evenly, so a size between two entries means adding a new
         * token rather than scaling an existing one.
         */
        val size16 = 16.dp
        val size18 = 18.dp
        val size20 = 20.dp
        val size24 = 24.dp
        val size32 = 32.dp
        val size48 = 48.dp
        val size80 = 80.dp

        // Role names that callers read.
        val xSmall = 12.dp
        val small = size16
        val medium = size20
    }

    /** Popover bounds: the narrowest and widest a popover grows, and its tallest before scrolling. */
    object PopoverSizes {
        val minWidth = CardSizes.size200
        val maxWidth = InputSizes.size300
        val maxHeight = LayoutSizes.size400
    }

    /** The widest each dialog width grows; Full takes the window up to its own limit. */
    object Dialog {
        val compactWidth = BreakpointSizes.size480
        val standardWidth = LayoutSizes.size560
        val wideWidth = DialogSizes.size720
    }

    /** [PopoverSizes] under the name other callers use. */
    val Popover get() = PopoverSizes
    //endregion
    
    //region [CORE] Touch Target Sizes
    /**
     * Touch target sizes for interactive elements.
     * Ensures adequate touch targets for usability.
     * 
     * @property size56 Touch target size (comfortable for fingers) - 3.5 rem
     */
    object TouchTargetSizes {
        /**
         * Only one touch target size exists; interactive elements smaller than this rely on
         * padding to reach it.
         */
        val size56 = 56.dp
    }
    //endregion
    
    //region [CORE] Corner Radius Scale
    /**
     * Corner radius tokens for rounded elements.
     * 
     * @property radius6 Small radius (0.38 rem)
     * @property radius8 Medium radius (0.5 rem, default)
     * @property size24 Large radius (1.5 rem)
     */
    object CornerRadii {
        val radius6 = 6.dp
        val radius8 = 8.dp
        /**
         * Private and so not usable from outside; it only aliases radius8, so changing radius8
         * moves the default with it.
         */
        private val radiusDefault = radius8
        /**
         * Named size rather than radius, unlike its neighbours; callers reference it by this name.
         */
        val size24 = 24.dp
    }
    //endregion
    
    //region [CORE] Avatar/Thumbnail Sizes
    /**
     * Avatar/thumbnail size tokens for profile images and small media.
     */
    object AvatarSizes {
        val width70 = 70.dp
    }
    //endregion
    
    //region [CORE] Chip/Tag Sizes
    /**
     * Chip/Tag size tokens.
     */
    object ChipSizes {
        val size6 = 6.dp
    }
    //endregion
    
    //region [CORE] Common Dimensions
    /**
     * Common container dimensions used across multiple components.
     * These should be referenced before using feature-specific tokens.
     * 
     * @property width700 Standard form container width (700 dp)
     * @property width1024 Large content width (1024 dp)
     */
    object ContainerSizes {
        /**
         * Value matches BreakpointSizes.size699 plus one, so a change to one should keep the pair
         * aligned.
         */
        val width700 = 700.dp  // Standard form container width
        val width1024 = 1024.dp  // Large content width
    }
    //endregion
    
    //region [CORE] Button Sizes
    /**
     * Button-specific size tokens.
     */
    object ButtonSizes {
        val size112 = 112.dp
        val size128 = 128.dp
    }
    //endregion
    
    //region [CORE] Input Sizes
    /**
     * Input field-specific size tokens.
     */
    object InputSizes {
        val size300 = 300.dp
    }
    //endregion

    //region [CORE] Breakpoint Sizes
    /**
     * Width thresholds and related widths.
     */
    object BreakpointSizes {
        /**
         * Same value as ContainerSizes.width1024, but a separate token, so changing one leaves the
         * other as it is.
         */
        val size1024 = 1024.dp
        val size480 = 480.dp
        /**
         * One below ContainerSizes.width700, so a width of 699 dp or less falls under it and 700
         * dp does not.
         */
        val size699 = 699.dp
        val size160 = 160.dp
        val size220 = 220.dp
    }
    //endregion

    //region [CORE] Panel Sizes
    /**
     * Panel size tokens.
     */
    object PanelSizes {
        val size240 = 240.dp
        val size300 = 300.dp
        val size36 = 36.dp
    }
    //endregion

    //region [CORE] Indicator Sizes
    /**
     * Indicator size tokens.
     */
    object ComponentPaddings {
        val size12 = 12.dp
        val size6 = 6.dp
        val size24 = 24.dp
        val size3 = 3.dp
    }
    //endregion

    //region [CORE] Card Sizes
    /**
     * Card size tokens.
     */
    object CardSizes {
        val size200 = 200.dp
    }
    //endregion

    //region [CORE] Dialog Sizes
    /**
     * Dialog size tokens.
     */
    object DialogSizes {
        val size720 = 720.dp
        /**
         * Private, so this width cannot be referenced outside the object.
         */
        private val size640 = 640.dp
    }
    //endregion
    
    //region [CORE] Layout Sizes
    /**
     * Layout size tokens for widths, heights, offsets, and positioning.
     */
    object LayoutSizes {
        val size400 = 400.dp
        val size560 = 560.dp
        val size840 = 840.dp
        val size1200 = 1200.dp
        val size960 = 960.dp
        val size4 = 4.dp
    /**
     * Same value as IndicatorSizes.size12 and DividerSizes.size12, but a separate token that can
     * change on its own.
     */
    val size12Alt = 12.dp
        val size6Alt = 6.dp
    }
    //endregion

    //region [CORE] Image Sizes
    /**
     * Image size tokens for placeholder images, thumbnails, and media previews.
     */
    object ImageSizes {
    val size200 = 200.dp
    val size340 = 340.dp
    val size480 = 480.dp
    }
    //endregion

    //region [CORE] Divider Sizes
    /**
     * Divider/separator sizes for layout elements.
     */
    object DividerSizes {
        val size12 = 12.dp
    }
    //endregion

    //region [FEATURE-SPECIFIC] Component Sizes
    /**
     * Feature-specific component size tokens.
     */
    object ComponentSizes {
        // Raw size values — use semantic names, reference via tokens
        val size240 = 240.dp
        val size48 = 48.dp
        val size32 = 32.dp
        val size24 = 24.dp
        val size20 = 20.dp
        val size40 = 40.dp
        /**
         * The Second, Third and further suffixes hold the same value as the plain name; each can
         * change apart from the others without affecting them.
         */
        val size24Second = 24.dp
        val size24Third = 24.dp
        val size20Second = 20.dp
        val size32Second = 32.dp
        val size20Third = 20.dp
        val size20Fourth = 20.dp
        val size16Second = 16.dp
        val size20Fifth = 20.dp
        val size16Third = 16.dp
        /**
         * Fractional dp values are kept as given; Compose rounds them to whole pixels only when
         * drawing.
         */
        val size13Point5 = 13.5.dp
        val size9Point4 = 9.4.dp
        val size11Point25 = 11.25.dp
        val size7Point83 = 7.83.dp
        val size11Point5 = 11.5.dp
        val size1Point5 = 1.5.dp
        val size9Point58 = 9.58.dp
        val size1Point25 = 1.25.dp
        val size22 = 22.dp
    val size18 = 18.dp
    val size12Second = 12.dp
        val size10 = 10.dp
    }
}
// endregion

/** [SizeTokens.LayoutSizes] for callers that import it from the tokens package. */
typealias LayoutSizes = SizeTokens.LayoutSizes
