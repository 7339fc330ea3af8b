package com.velnoro.p3.domain.merge

/**
 * One list as the combine scan sees it: its [key] (TagKeys), name, the kind of source it is on,
 * the link group it is already in and its tracks' library ids.
 */
data class MergeCandidate(
    val key: String,
    val name: String,
    val sourceType: String,
    val linkGroupId: String?,
    val trackIds: Set<Long>,
)

/**
 * Lists that look like the same playlist on different sources: [candidateKeys] in the order the
 * scan met them, the [confidence] (0 to 100) of the weakest pair that joins them and the signals
 * that fired ([confidenceDetail]). [universalImportId] is the link group that some of them are
 * already in, which the others would join.
 */
data class MergeCandidateGroup(
    val id: String,
    val candidateKeys: List<String>,
    val confidence: Int,
    val confidenceDetail: Set<ListCombineMatchReason>,
    val universalImportId: String?,
)

/** Why two lists were taken for the same list. */
enum class ListCombineMatchReason { SAME_NAME, SIMILAR_NAME, SHARED_TRACKS }
