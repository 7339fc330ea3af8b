package com.velnoro.app.ui.screens.tracks.playlist

/** The playlist view's view model, under the name the library's playlist rows give it. */
typealias PlaylistViewViewModel = PlaylistViewModel
