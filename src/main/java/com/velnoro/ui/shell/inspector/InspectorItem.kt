/*
 * Defines the closed set of item kinds an inspector can show: plain text, a star rating, search
 * links and a named color swatch.
 */
package com.velnoro.ui.shell.inspector

sealed interface InspectorItem {
    data class Text(val text: String) : InspectorItem

    data class Rating(
        val filledStars: Int,
    ) : InspectorItem

    data class SearchLinks(
        val links: List<InspectorSearchLink>,
    ) : InspectorItem {
        companion object {
            const val MaxLinks: Int = 8
        }
    }

    data class Color(
        val name: String,
        val swatchColor: androidx.compose.ui.graphics.Color,
    ) : InspectorItem
}
