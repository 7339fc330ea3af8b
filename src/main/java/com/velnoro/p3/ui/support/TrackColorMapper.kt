/*
 * Maps a track color id to a palette shade.
 */
package com.velnoro.p3.ui.support

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.domain.core.TrackColor
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.PaletteColors

/**
 * Ids 1 through 8 map to the shade of the same number. Any other id, such as 0, 9 or a negative,
 * returns null.
 */
fun TrackColor.toColor(): Color? {
    return when (this.id) {
        1 -> PaletteColors.shade1
        2 -> PaletteColors.shade2
        3 -> PaletteColors.shade3
        4 -> PaletteColors.shade4
        5 -> PaletteColors.shade5
        6 -> PaletteColors.shade6
        7 -> PaletteColors.shade7
        8 -> PaletteColors.shade8
        else -> null
    }
}
