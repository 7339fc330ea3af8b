/*
 * Maps a measured tempo to a dance tier, then picks a move from that tier, avoiding a repeat of
 * the current move when the tier offers another.
 */
package com.velnoro.wobble.ui.shell.blob

import kotlin.math.abs

internal fun tierForSpeed(measuredBpm: Float): BlobDanceTier =
    when {
        measuredBpm < 90f -> BlobDanceTier.Chill
        measuredBpm < 115f -> BlobDanceTier.Groove
        measuredBpm < 148f -> BlobDanceTier.Drive
        else -> BlobDanceTier.Fast
    }

/**
 * Example: moves [A, B], current A, entropy -5 leaves [B], and abs(-5) % 1 = 0 picks B; a one-move
 * tier repeats its only move.
 */
internal fun pickMove(
    tier: BlobDanceTier,
    current: BlobDanceMove?,
    entropy: Int,
): BlobDanceMove =
    tier.moves.filter { it != current }.ifEmpty { tier.moves }.let { it[abs(entropy) % it.size] }
