package com.velnoro.p3.ui.components.flowfield.scene

/**
 * Resolves a region label's state flags into a [RegionLabelTone].
 */
object RegionLabelResolver {

    /**
     * Map a region's state flags to a tone. [isListPrefixFocus] switches between
     * the focus rules and the default rules.
     */
    fun resolveTone(
        isVisibleForPrefix: Boolean,
        isSelected: Boolean,
        isSelectedSummary: Boolean,
        matchesSelected: Boolean,
        isListPrefixFocus: Boolean,
    ): RegionLabelTone = when {
        // In prefix focus mode, visibility hides nothing: unselected regions stay Normal whatever
        // isVisibleForPrefix says.
        isListPrefixFocus -> when {
            // Summary region: bright when it matches the selection, grey otherwise
            isSelectedSummary -> if (matchesSelected) RegionLabelTone.Highlighted else RegionLabelTone.Greyed
            // Selected regions: bright when visible for the prefix, grey otherwise
            isSelected        -> if (isVisibleForPrefix) RegionLabelTone.Highlighted else RegionLabelTone.Greyed
            // Other regions keep the normal tone
            else              -> RegionLabelTone.Normal
        }
        // Outside focus mode, hidden wins over selection, so a selected region not visible for the
        // prefix is Hidden.
        !isVisibleForPrefix -> RegionLabelTone.Hidden
        (isSelectedSummary && matchesSelected) || isSelected -> RegionLabelTone.Highlighted
        else -> RegionLabelTone.Normal
    }
}
