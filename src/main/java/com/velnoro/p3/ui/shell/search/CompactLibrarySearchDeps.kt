/*
 * Holds the search store and track-screen dependencies that the compact search binding reads.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies

internal class CompactLibrarySearchDeps(
    val store: SearchEverywhereViewModel,
    val trackState: TracksScreenDependencies
)
