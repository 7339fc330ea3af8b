package com.velnoro.p3.playback.queue

/**
 * Immutable playback source. Changing or advancing the queue replaces this snapshot rather than
 * mutating any of its parts.
 */
data class PlaybackQueue(
  val label: String,
  val order: QueueOrder,
  val currentIndex: Int,
  val currentTrackId: Long,
  val scopeItemId: String?
) {
  /**
   * Builds a fully loaded order from a plain list; currentIndex must be a valid index into
   * trackIds or this throws.
   */
  constructor(
    label: String,
    trackIds: List<Long>,
    currentIndex: Int,
    scopeItemId: String?
  ) : this(label, QueueOrder.fromTrackIds(trackIds), currentIndex, trackIds[currentIndex], scopeItemId)

  val size get() = order.size
  /**
   * With one track, size - 1 is 0, so there is neither a next nor a previous track.
   */
  val hasNext get() = currentIndex < size - 1
  val hasPrevious get() = currentIndex > 0
  val remainingCount get() = size - 1 - currentIndex
  val title: String get() = label

  fun hasNext(): Boolean = hasNext

  fun hasPrevious(): Boolean = hasPrevious

  /** Current index plus up to fifty following indices. */
  val window: IntRange get() = currentIndex..(currentIndex + 50).coerceAtMost(size - 1)

  /** Current plus up to fifty following IDs, in playback order. */
  val upcomingTrackIds: List<Long> get() =
    listOf(currentTrackId) + order.trackIds(currentIndex + 1, 50)

  /**
   * Starts one behind the current index so the previous track stays loaded, e.g. index 10 gives
   * 9..60 when enough tracks exist.
   */
  val historyWindow: IntRange get() = (currentIndex - 1).coerceAtLeast(0)..window.last
}
