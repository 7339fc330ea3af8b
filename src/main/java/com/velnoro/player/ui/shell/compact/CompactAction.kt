package com.velnoro.player.ui.shell.compact

/**
 * What a track's rows on the phone ask of their host: the manage section's rows (which named it
 * CompactPlayerAction) and the track's context menu. [LibraryVisibility] and [BandcampDownload] carry the key of the option picked.
 */
sealed interface CompactAction {
    data object CopyArtistAndTrack : CompactAction
    data object Split : CompactAction
    data object ShowInCaptured : CompactAction
    data object CopyTrackLink : CompactAction
    data class LibraryVisibility(val key: String) : CompactAction
    data class BandcampDownload(val key: String) : CompactAction
}
