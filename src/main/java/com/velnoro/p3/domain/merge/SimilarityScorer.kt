package com.velnoro.p3.domain.merge

import java.text.Normalizer

/**
 * How alike two lists are, by name and by the tracks they share, and which lists of the library
 * look like the same playlist on different sources. Scores run from 0 to 100.
 */
object SimilarityScorer {
    /** A pair of lists with at least this much in common is offered for combining. */
    private const val MIN_CONFIDENCE = 50

    /** 100 for names that are the same once case, accents and punctuation are set aside. */
    fun nameScore(a: String, b: String): Int {
        val left = normalize(a)
        val right = normalize(b)
        if (left.isEmpty() || right.isEmpty()) return 0
        if (left == right) return 100
        // Dice coefficient over character pairs: "Summer 2024" and "Summer '24" score 71.
        val leftPairs = left.windowed(2)
        val rightPairs = right.windowed(2)
        val unmatched = rightPairs.toMutableList()
        val common = leftPairs.count { unmatched.remove(it) }
        val total = leftPairs.size + rightPairs.size
        return if (total == 0) 0 else 200 * common / total
    }

    /** The share of the smaller list's tracks that the other list holds too. */
    fun sharedScore(a: Set<Long>, b: Set<Long>): Int {
        val smaller = minOf(a.size, b.size)
        if (smaller == 0) return 0
        return 100 * a.count { it in b } / smaller
    }

    /**
     * Groups of lists from different kinds of source that look like one list. A pair joins a group
     * when most of the smaller list's tracks are in the other ([sharedScore] of 50 or more) or the
     * names match closely and some tracks are shared; pairs in [excluded] (kept separate, in either
     * order) and lists already combined with each other are never paired.
     */
    fun findGroups(candidates: List<MergeCandidate>, excluded: Set<Pair<String, String>>): List<MergeCandidateGroup> {
        val parent = IntArray(candidates.size) { it }
        fun root(i: Int): Int = if (parent[i] == i) i else root(parent[i]).also { parent[i] = it }
        val edges = mutableListOf<Triple<Int, Int, Pair<Int, Set<ListCombineMatchReason>>>>()
        for (i in candidates.indices) for (j in i + 1 until candidates.size) {
            val a = candidates[i]
            val b = candidates[j]
            if (a.sourceType == b.sourceType) continue
            if (a.linkGroupId != null && a.linkGroupId == b.linkGroupId) continue
            if ((a.key to b.key) in excluded || (b.key to a.key) in excluded) continue
            val match = score(a, b) ?: continue
            edges += Triple(i, j, match)
            parent[root(i)] = root(j)
        }
        return candidates.indices.groupBy(::root).values
            .filter { it.size > 1 }
            .map { members ->
                val inside = edges.filter { root(it.first) == root(members.first()) }
                val keys = members.map { candidates[it].key }
                MergeCandidateGroup(
                    id = keys.sorted().joinToString("|"),
                    candidateKeys = keys,
                    confidence = inside.minOf { it.third.first },
                    confidenceDetail = inside.flatMap { it.third.second }.toSet(),
                    universalImportId = members.firstNotNullOfOrNull { candidates[it].linkGroupId },
                )
            }
            .sortedByDescending { it.confidence }
    }

    /** The confidence and reasons for combining [a] and [b], or null when they don't match. */
    private fun score(a: MergeCandidate, b: MergeCandidate): Pair<Int, Set<ListCombineMatchReason>>? {
        val name = nameScore(a.name, b.name)
        val shared = sharedScore(a.trackIds, b.trackIds)
        if (shared < MIN_CONFIDENCE && (name < 80 || shared < 20)) return null
        val reasons = buildSet {
            if (name == 100) add(ListCombineMatchReason.SAME_NAME) else if (name >= 60) add(ListCombineMatchReason.SIMILAR_NAME)
            if (shared > 0) add(ListCombineMatchReason.SHARED_TRACKS)
        }
        // Shared tracks weigh more than the name: the same name with half the tracks gives 70.
        return (name * 40 + shared * 60) / 100 to reasons
    }

    private fun normalize(name: String): String =
        Normalizer.normalize(name.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
