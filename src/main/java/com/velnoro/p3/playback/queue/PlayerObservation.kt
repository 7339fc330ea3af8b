/*
 * Snapshot of what the player shows, where a null trackId means no track is identified.
 */
package com.velnoro.p3.playback.queue

data class PlayerObservation(
  val trackId: Long?,
  val isPending: Boolean = false,
  val hasEnded: Boolean = false,
  val isSample: Boolean = false
)
