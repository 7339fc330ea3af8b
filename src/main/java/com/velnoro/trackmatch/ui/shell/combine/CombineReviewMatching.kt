package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

/**
 * Per-track match context for the combine-review dialog's track rows.
 *
 * [states] is keyed by [MatchKey], built from a track's id and the
 * combined key passed by the caller.
 *
 * Every field defaults to an inert value (`enabled = false`, empty map,
 * no-op callbacks) so wiring this into call sites is opt-in: the dialog
 * shows no match cells until the embedder supplies a non-trivial value.
 */
data class CombineReviewMatching(
    val enabled: Boolean = false,
    val states: Map<MatchKey, CombineState> = emptyMap(),
    val progress: CombineMatch = CombineMatch(),
    val onAction: (TrackMatchActionRequest) -> Unit = {},
    /**
     * Play-track callback for the combine-review dialog's track rows.
     * Defaults to `null`, the same opt-in posture as [onAction].
     */
    val onPlayTrack: ((Long) -> Unit)? = null,
) {
    /**
     * Resolves the [MatchKey] for a given track + combined key.
     * Returns `null` if the track has no id or the caller did not pass
     * a combined key.
     */
    fun findKey(track: CombineListTrack, combinedKey: Long?): MatchKey? {
        // Both parts must be present; a track without an id never matches, whatever key is passed.
        val trackIdValue = track.trackId ?: return null
        val keyValue = combinedKey ?: return null
        return MatchKey(trackIdValue, keyValue)
    }

    /**
     * Resolves the per-cell model for the supplied track/key/title. Returns
     * `null` when matching is disabled or no key can be resolved.
     */
    fun findMatch(
        track: CombineListTrack,
        combinedKey: Long?,
        title: String,
    ): TrackMatchCellModel? {
        // Checked before the key lookup so a disabled value never reads states, even when one was
        // supplied.
        if (!enabled) return null
        val key = findKey(track, combinedKey) ?: return null
        // A missing entry in states still goes through toCellModel, so a resolvable key with no
        // recorded state can still yield a cell.
        return states[key].toCellModel(title)
    }

    companion object {
        /**
         * Inert value used when the host has not opted into the matching
         * pipeline.
         */
        val Empty: CombineReviewMatching = CombineReviewMatching()
    }
}
