/*
 * Returns the given playlist query unchanged and ignores the Unit argument.
 */
package com.velnoro.app.ui.screens.tracks.playlist

internal class PassThroughLambda {
    suspend fun passItem(item: PlaylistQuery, unit: Unit): PlaylistQuery = item
}
