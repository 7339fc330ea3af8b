/*
 * Treats positions as adjacent when they are equal or one apart, such as 4 and 5.
 */
package com.velnoro.app.ui.screens.tracks.playlist

internal object PositionAdjacency {
    fun isAdjacent(position: Int, otherPosition: Int): Boolean {
        return kotlin.math.abs(position - otherPosition) <= 1
    }
}
