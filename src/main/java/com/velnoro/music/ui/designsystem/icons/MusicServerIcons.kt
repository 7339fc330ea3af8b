package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.velnoro.p3.platform.opensubsonic.MusicServerBrand
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/**
 * Icons of the music-server brands. The brand artwork is not bundled: each brand is a placeholder,
 * one filled circle in a colour of its own, so the three tell apart.
 */
object MusicServerIcons {
    private val icons = HashMap<MusicServerBrand, ImageVector>()

    fun iconFor(brand: MusicServerBrand): ImageVector = synchronized(icons) {
        icons.getOrPut(brand) {
            val color = when (brand) {
                MusicServerBrand.FUNKWHALE -> Palettes.InfoScale.tone22
                MusicServerBrand.NAVIDROME -> Palettes.InfoScale.tone9
                MusicServerBrand.AMPACHE -> Palettes.WarningScale.tone7
            }
            circle(brand.name, color)
        }
    }

    private fun circle(name: String, color: Color): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(color)) {
            moveTo(12f, 2.5f)
            arcTo(9.5f, 9.5f, 0f, true, true, 11.99f, 2.5f)
            close()
        }
    }.build()
}
