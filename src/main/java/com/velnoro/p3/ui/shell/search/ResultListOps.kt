/*
 * Merges each new batch of streamed search results into the rows already shown, so a result keeps
 * its row key from one update to the next. mergeResults gives a row's key to the first fresh
 * result that shares a merge key with it. A merge key is the non-blank id as "tid:" or a
 * type-prefixed source match value. Rows with no match are dropped, and fresh results that are
 * left over get new unique keys. orderedResults then sorts the merged rows into the order of the
 * fresh list.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.screens.preview.SearchMatchSources

// Ordered streaming result merge and stable row keys.

fun orderedResults(
  keyed: List<KeyedSearchResult>,
  order: List<SearchResult>,
): List<KeyedSearchResult> {
  val merged = mergeResults(keyed, order)
  // If the same result appears more than once, associate keeps its last index.
  val rank = order.withIndex().associate { it.value to it.index }
  // Results absent from order sort last; sortedBy is stable, so ties keep merge order.
  return merged.sortedBy { rank[it.result] ?: Int.MAX_VALUE }
}

fun mergeResults(
  keyed: List<KeyedSearchResult>,
  fresh: List<SearchResult>,
): List<KeyedSearchResult> {
  val pending = fresh.toMutableList()
  val out = mutableListOf<KeyedSearchResult>()
  for (row in keyed) {
    val rowKeys = row.result.resultKeys()
    // Only results not yet claimed are searched, so each fresh result replaces at most one row.
    val replacement = pending.firstOrNull { fresh ->
      fresh.resultKeys().any(rowKeys::contains)
    } ?: continue
    pending.remove(replacement)
    out += row.copy(result = replacement)
  }
  // Seeded with the keys that were carried over, so a leftover result cannot take a key that is
  // still in use.
  val usedKeys = out.mapTo(mutableSetOf()) { it.key }
  for (result in pending) {
    var key = resultKey(result)
    // Appends apostrophes until the key is free: a third result keyed "tid:7" becomes "tid:7''".
    while (!usedKeys.add(key)) {
      key += "'"
    }
    out += KeyedSearchResult(key, result)
  }
  return out
}

/** Stable row identity from [SearchResult.id] or a source match value ([SearchMatchSources.matchValue]). */
fun resultKey(result: SearchResult): String =
  result.id?.takeIf(String::isNotBlank)?.let { "tid:$it" }
    ?: result.resultKeys().minOrNull()
    ?: "result"

/** [SearchResult.id] plus each source match value ([SearchMatchSources.matchValue]), used as merge keys. */
private fun SearchResult.resultKeys(): Set<String> =
  buildSet {
    id?.takeIf(String::isNotBlank)?.let { add("tid:$it") }
    for ((type, match) in matches) {
      // Blank values are skipped, so a match without a value adds no key.
      SearchMatchSources.matchValue(match)?.takeIf(String::isNotBlank)?.let { add("${type.name}:$it") }
    }
  }
