package com.velnoro.music.ui.designsystem.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import com.velnoro.app.FeatureGate
import org.jetbrains.compose.resources.painterResource

/** True for assets of the source icon redesign. */
internal fun isSourceIconRedesign(path: String): Boolean =
    path.contains("source_icon_redesign_")

/**
 * True when the current platform cannot render the source icon from its resource
 * and must use a fallback.
 */
internal fun isSourceIconOnPlatform(resourcePath: String, platform: String): Boolean {
    // On Android, any .svg resource counts as unrenderable, whatever its variant.
    if (platform.startsWith("Android")) {
        return resourcePath.endsWith(".svg")
    }
    // On the JVM, only redesign assets in the default or _bw_ variant count as unrenderable.
    if (platform.startsWith("Java")) {
        return isSourceIconRedesign(resourcePath) && isDefaultVariant(resourcePath)
    }
    // All other platforms load the resource directly.
    return false
}

/** True when the fallback ImageVector should be used instead of the platform-loaded asset. */
internal fun needsFallbackIcon(
    resourcePath: String,
    hasFallback: Boolean,
    platform: String,
): Boolean =
    hasFallback && isSourceIconOnPlatform(resourcePath, platform)

/** True for default or `_bw_` asset variants. */
internal fun isDefaultVariant(resourcePath: String): Boolean =
    "default" in resourcePath || "_bw_" in resourcePath

/**
 * Chooses between the bundled resource, its portable vector fallback and the generic music-notes
 * icon, depending on the running platform.
 */
@Composable
fun rememberSourceIconPainter(icon: SourceIcon): Painter =
    when (icon) {
        is SourceIcon.VectorIcon -> rememberVectorPainter(icon.imageVector)
        is SourceIcon.DrawableIcon -> {
            val platform = FeatureGate.current().platform
            val unsupportedPlatform = isSourceIconOnPlatform(icon.resourcePath, platform)
            // Fails composition with IllegalStateException when a redesign asset would be
            // unrenderable and has no fallback.
            check(
                !unsupportedPlatform ||
                    icon.portableFallback != null ||
                    !isSourceIconRedesign(icon.resourcePath),
            ) {
                "Source icon ${icon.resourcePath} must provide a source-preserving portable fallback"
            }
            // This is true only when a fallback exists, so the requireNotNull below cannot throw.
            val useFallback =
                needsFallbackIcon(icon.resourcePath, icon.portableFallback != null, platform)
            if (useFallback) {
                rememberVectorPainter(requireNotNull(icon.portableFallback))
            } else if (unsupportedPlatform) {
                // Reached only for an unrenderable, non-redesign asset without a fallback, which
                // is then shown as the music-notes icon.
                rememberVectorPainter(icon.portableFallback ?: AppIcons.musicNotes)
            } else {
                painterResource(icon.resource)
            }
        }
    }
