package com.velnoro.wobble.ui.shell.blob

/**
 * How the blob dances at a song's tempo (tierForSpeed buckets the bpm): the [moves] picked from
 * phrase to phrase, [currentSpeed] beats of dance per beat of the song (a fast song is danced at
 * half time), and whether droplets fly off while it dances ([showsDrips]).
 */
enum class BlobDanceTier(
    val moves: List<BlobDanceMove>,
    val currentSpeed: Float,
    val showsDrips: Boolean,
) {
    Chill(listOf(BlobDanceMove.Sleep, BlobDanceMove.Tilt, BlobDanceMove.Waddle), 1f, false),
    Groove(listOf(BlobDanceMove.Bounce, BlobDanceMove.Waddle, BlobDanceMove.Tilt, BlobDanceMove.Hop), 1f, false),
    Drive(listOf(BlobDanceMove.Hop, BlobDanceMove.Bounce, BlobDanceMove.Squish, BlobDanceMove.Wiggle), 1f, true),
    Fast(listOf(BlobDanceMove.Squish, BlobDanceMove.Wiggle, BlobDanceMove.Hop), 0.5f, true),
}
