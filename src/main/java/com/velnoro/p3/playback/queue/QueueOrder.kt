package com.velnoro.p3.playback.queue

/**
 * Paged, immutable track-ID order. Each track's global index follows from its page number and
 * the page size.
 */
class QueueOrder private constructor(
  val size: Int,
  val pageSize: Int,
  private val pages: Map<Int, List<Long>>
) {
  /**
   * Returns null both for out-of-range indices and for pages that are not loaded yet.
   */
  fun trackIdAt(index: Int): Long? {
    if (index !in 0 until size) return null
    return pages[index / pageSize]?.getOrNull(index % pageSize)
  }

  fun pageRange(page: Int): IntRange {
    val start = page * pageSize
    return start until minOf(size, start + pageSize)
  }

  /**
   * The range is clamped to the order first; e.g. with page size 200, indices 150..450 check pages
   * 0 to 2.
   */
  fun missingPages(range: IntRange): List<Int> {
    val first = range.first.coerceAtLeast(0)
    val last = range.last.coerceAtMost(size - 1)
    return if (first > last) emptyList()
    else (first / pageSize..last / pageSize).filterNot(pages::containsKey)
  }

  /**
   * Stores one page of track IDs. A page shorter than its range shrinks the order to the loaded
   * end, but not below [requiredSize], and drops the pages that start past the new size.
   */
  fun withTracks(index: Int, tracks: List<Long>, requiredSize: Int): QueueOrder {
    val range = pageRange(index)
    if (range.isEmpty()) return this
    // Extra IDs beyond the page's range are dropped.
    val bounded = tracks.take(range.last - range.first + 1)
    val nextSize = if (bounded.size < range.count()) {
      // A short page marks the end of the source, e.g. 50 IDs for page 2 of size 200 gives size
      // 450, never larger than before.
      maxOf(range.first + bounded.size, requiredSize).coerceAtMost(size)
    } else size
    val retained = if (nextSize < size) {
      // Pages lying wholly past the new end would hold stale IDs.
      pages.filterKeys { it * pageSize < nextSize }
    } else pages
    return QueueOrder(nextSize, pageSize, retained + (index to bounded))
  }

  fun trackIds(start: Int, count: Int): List<Long> = buildList {
    var index = start
    // Inside buildList, size is the result list's size, so this stops after count IDs or at the
    // first gap.
    while (size < count) {
      val trackId = trackIdAt(index++) ?: break
      add(trackId)
    }
  }

  override fun equals(other: Any?) =
    other is QueueOrder && size == other.size && pageSize == other.pageSize && pages == other.pages

  override fun hashCode() = ((size * 31) + pageSize) * 31 + pages.hashCode()

  override fun toString() =
    "QueueOrder(size=$size, pageSize=$pageSize, pages=${pages.keys.sorted()})"

  companion object {
    /**
     * Sizes are clamped so that a zero page size cannot cause division by zero.
     */
    fun create(size: Int, pageSize: Int = 200) =
      QueueOrder(size.coerceAtLeast(0), pageSize.coerceAtLeast(1), emptyMap())

    fun fromTrackIds(trackIds: List<Long>) =
      QueueOrder(trackIds.size, trackIds.size.coerceAtLeast(1), if (trackIds.isEmpty()) emptyMap() else mapOf(0 to trackIds))
  }
}
