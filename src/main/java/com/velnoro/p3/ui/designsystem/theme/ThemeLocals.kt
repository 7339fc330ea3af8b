package com.velnoro.p3.ui.designsystem.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** True where table rows show their detailed layout; false when no provider sits above. */
val LocalDetailedRows: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The page background, under the path its caller reads. */
object Palette {
    object surface {
        object base {
            val background: Color get() = DesignColors.Background.Neutral.surface
        }
    }
}
