package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate

/**
 * Display-ready state for one capture row, where each nullable text is left out of the row when
 * null.
 */
internal data class CaptureListRowPresentation(
    val kind: CaptureListRowKind,
    val originLabel: String?,
    val bodyText: String?,
    val trackCountLabel: String?,
    val parsing: Boolean,
    val showsTrackLine: Boolean,
    val trackState: CaptureTrackState,
    val trackArtworkUrl: String?,
    val thumbnailFallback: CaptureThumbnailFallback,
    val matchedPlatforms: List<CapturePlatformSearchCandidate>,
    val statusLine: String?
)

/** What a capture row stands for: a post with several tracks, one of them, a shared text, or a post with one track. */
internal enum class CaptureListRowKind { Post, PostChild, SharedText, PostWithTrack }

/** Where a capture row's track stands. */
internal enum class CaptureTrackState { Idle, Parsing, Searching, Matched, NoMatches, NoTrack, ReadFailed }

/** What a capture row shows without a picture: the program's mark, the post's text, or a plain placeholder. */
internal enum class CaptureThumbnailFallback { TangleMark, Text, Placeholder }

/** The capture feed's tally: its posts, the captures searched for, and how many of those were matched. */
internal data class CaptureSummary(val posts: Int, val searched: Int, val matched: Int)
