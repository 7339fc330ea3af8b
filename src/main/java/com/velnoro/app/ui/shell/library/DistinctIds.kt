package com.velnoro.app.ui.shell.library

/**
 * Insert-order-preserving de-dupe: keeps the first occurrence of each id that is
 * not already in [against].
 */
internal fun List<Long>.distinctIds(against: Set<Long>): List<Long> {
  // Copying against lets an id be marked seen without changing the caller's set.
  val seen = against.toMutableSet()
  // add returns false for ids that are already present, so both duplicates and ids in against are
  // dropped.
  return this.filter { seen.add(it) }
}
