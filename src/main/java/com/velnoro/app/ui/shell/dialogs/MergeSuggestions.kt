/*
 * Turns a candidate list, a per-list map of track ids, a query and an optional source filter into
 * picker sections of rows, each row carrying a detail line. The private helpers feed one another:
 * detailLine builds its text from candidateLabel and sharedTrackCount. Every function is pure and
 * keeps no state between calls.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.merge.SimilarityScorer
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.label

/**
 * Builds the sections of the **Combine Lists** picker.
 *
 * Two branches:
 *  - **With query:** the filtered pool, matched by name, as one "Results" group.
 *  - **Without query:** a "Looks like the same list" group (writable lists from another source
 *    with enough shared tracks and a similar name or track set, top 5 scored) above one group
 *    per source.
 */
object MergeSuggestions {
fun buildSections(
    list: List<CombineListCandidate>,
    triggeringListId: String,
    tracks: Map<String, Set<Long>>?,
    query: String,
    kind: SourceKind?,
): List<CombineListPickSection> {
    // An unknown triggering id gives no sections at all, not even the per-source groups.
    val triggering = list.firstOrNull { it.id == triggeringListId } ?: return emptyList()
    // Read-only candidates stay in the pool; they are only sorted last and labelled, while locked
    // ones are dropped entirely.
    val selectable = list.filter { it.id != triggeringListId && !it.isSelectionLocked }
    val pool = selectable.filter { kind == null || it.source == kind }
    // A null map or a missing entry gives an empty set, so every shared count for this call
    // becomes 0.
    val triggeringTracks = tracks?.get(triggeringListId) ?: emptySet()
    val trimmedQuery = query.trim()

    // A query of only whitespace trims to empty and takes the no-query branch.
    if (trimmedQuery.isNotEmpty()) {
        val hits = pool.filter { it.name.contains(trimmedQuery, ignoreCase = true) }
        val rows = hits.map {
            CombineListPickRow(
                candidate = it,
                detail = detailLine(
                    tracks = tracks,
                    triggeringTracks = triggeringTracks,
                    candidate = it,
                    showSource = true,
                    showSharedCount = true,
                ),
            )
        }
        // Returned even when nothing matches, so an unmatched query shows an empty Results section
        // instead of the source groups.
        return listOf(CombineListPickSection("results", "Results", rows = rows))
    }

    // Without track data there is no basis for scoring, so the suggestion section is left out.
    val similarityRows: List<CombineListPickRow> = if (tracks == null) {
        emptyList()
    } else {
        pool.asSequence()
            .filter { it.source != triggering.source && !it.isReadOnly }
            .mapNotNull { candidate ->
                val sharedCount = sharedTrackCount(tracks, triggeringTracks, candidate)
                // A triggering list of 10 tracks needs 3 shared and one of 2 tracks needs 2. An
                // empty one needs 1, which can never be met, so it gets no suggestions.
                val requiredShared = minOf(3, triggeringTracks.size).coerceAtLeast(1)
                if (sharedCount < requiredShared) return@mapNotNull null
                val nameScore = SimilarityScorer.nameScore(triggering.name, candidate.name)
                val trackScore = SimilarityScorer.sharedScore(triggeringTracks, tracks[candidate.id] ?: emptySet())
                // A candidate is dropped only if both scores miss their threshold. For example,
                // name 35 with tracks 50 passes and ranks by 85.
                if (nameScore < 40 && trackScore < 30) return@mapNotNull null
                // The sort is stable, so equal sums keep pool order before the top five are taken.
                candidate to (nameScore + trackScore)
            }
            .sortedByDescending { it.second }
            .take(5)
            .map { (candidate, _) ->
                CombineListPickRow(
                    candidate = candidate,
                    detail = detailLine(
                        tracks = tracks,
                        triggeringTracks = triggeringTracks,
                        candidate = candidate,
                        showSource = true,
                        showSharedCount = true,
                    ),
                )
            }
            .toList()
    }

    // Every pool candidate appears here, including any already suggested above. Groups with at
    // least one writable list sort before all-read-only groups, then by lowercase label.
    val sourceSections = pool
        .groupBy { it.source }
        .entries
        .sortedWith(
            compareBy<Map.Entry<SourceKind, List<CombineListCandidate>>>(
                { entry -> entry.value.all { it.isReadOnly } },
                { entry -> label(entry.key).lowercase() },
            ),
        )
        .map { (sourceKind, candidates) ->
            CombineListPickSection(
                key = "platform:" + sourceKind.name,
                title = label(sourceKind),
                rows = candidates
                    .sortedWith(compareBy({ it.isReadOnly }, { it.name.lowercase() }))
                    .map { candidate ->
                        CombineListPickRow(
                            candidate = candidate,
                            detail = detailLine(
                                tracks = tracks,
                                triggeringTracks = triggeringTracks,
                                candidate = candidate,
                                showSource = false,
                                showSharedCount = false,
                            ),
                        )
                    },
            )
        }

    // Always built, but added below only when it has rows, and it always sits above the source
    // groups.
    val similaritySection = CombineListPickSection(
        key = "same-list",
        title = "Looks like the same list",
        subtitle = "Similar name and shared tracks.",
        rows = similarityRows,
    )
    return buildList {
        if (similarityRows.isNotEmpty()) add(similaritySection)
        addAll(sourceSections)
    }
}

/**
 * Counts 0 and 1 give the prompt; 3 gives "3 lists will share one track list."
 */
fun describeCount(count: Int): String =
    if (count < 2) "Pick at least one more list to combine with." else "$count lists will share one track list."

/**
 * Any type other than Tag reads as playlist. With the source the kind stays lowercase after the
 * label; without it, it is capitalised, as in "Tag".
 */
private fun candidateLabel(candidate: CombineListCandidate, showSource: Boolean): String {
    val kind = if (candidate.type == CombineListType.Tag) "tag" else "playlist"
    return if (showSource) "${label(candidate.source)} $kind"
    else kind.replaceFirstChar { it.uppercase() }
}

/**
 * Counts the candidate's track ids that also occur in the triggering list's set; it is 0 when the
 * map or the candidate's entry is absent.
 */
private fun sharedTrackCount(
    tracks: Map<String, Set<Long>>?,
    triggeringTracks: Set<Long>,
    candidate: CombineListCandidate,
): Int {
    if (tracks == null) return 0
    return tracks[candidate.id]?.count { it in triggeringTracks } ?: 0
}

/**
 * Parts keep a fixed order: label, track count, shared count (only when asked and above 0), then
 * the read-only flag. For example: "Playlist · 1 track · Read only".
 */
private fun detailLine(
    tracks: Map<String, Set<Long>>?,
    triggeringTracks: Set<Long>,
    candidate: CombineListCandidate,
    showSource: Boolean,
    showSharedCount: Boolean,
): String {
    val parts = mutableListOf(candidateLabel(candidate, showSource))
    // Present only when the candidate has an entry in the map; an empty set gives "0 tracks".
    tracks?.get(candidate.id)?.size?.let { parts += if (it == 1) "1 track" else "$it tracks" }
    if (showSharedCount) {
        val shared = sharedTrackCount(tracks, triggeringTracks, candidate)
        if (shared > 0) parts += if (shared == 1) "1 shared track" else "$shared shared tracks"
    }
    if (candidate.isReadOnly) parts += "Read only"
    return parts.joinToString(" \u00b7 ")
}
}
