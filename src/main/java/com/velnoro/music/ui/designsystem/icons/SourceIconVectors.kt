package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Portable vectors for the source icons, used where the platform cannot draw the bundled asset.
 *
 * Apple Music and iTunes have their drawn vectors in [MusicServiceIcons]. Every other source is a
 * placeholder: one rounded square, in the source's brand colour when Branded and in a light neutral
 * tone when Default (Default icons are tinted by their caller).
 */
object SourceIconVectors {
    private val cache = HashMap<Pair<SourceKind, TangleSourceIconAppearance>, ImageVector>()

    fun getIcon(kind: SourceKind, appearance: TangleSourceIconAppearance): ImageVector = when (kind) {
        SourceKind.AppleMusic -> if (appearance == TangleSourceIconAppearance.Branded) {
            MusicServiceIcons.brandedAppleMusicIcon
        } else {
            MusicServiceIcons.defaultAppleMusicIcon
        }
        SourceKind.ITunes -> if (appearance == TangleSourceIconAppearance.Branded) {
            MusicServiceIcons.brandedITunesIcon
        } else {
            MusicServiceIcons.defaultITunesIcon
        }
        else -> synchronized(cache) {
            cache.getOrPut(kind to appearance) {
                val color = if (appearance == TangleSourceIconAppearance.Branded) {
                    colorsForSource(kind.name).primary
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone4
                }
                placeholder("${appearance.name}${kind.name}", color)
            }
        }
    }

    private fun placeholder(name: String, color: Color): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(color)) {
            moveTo(7f, 2.5f)
            horizontalLineTo(17f)
            arcTo(4.5f, 4.5f, 0f, false, true, 21.5f, 7f)
            verticalLineTo(17f)
            arcTo(4.5f, 4.5f, 0f, false, true, 17f, 21.5f)
            horizontalLineTo(7f)
            arcTo(4.5f, 4.5f, 0f, false, true, 2.5f, 17f)
            verticalLineTo(7f)
            arcTo(4.5f, 4.5f, 0f, false, true, 7f, 2.5f)
            close()
        }
    }.build()
}
