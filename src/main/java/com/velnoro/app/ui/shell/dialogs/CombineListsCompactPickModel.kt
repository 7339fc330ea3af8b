/*
 * Holds the compact pick screen's state: the candidates, the triggering list id, the selection as
 * both lists and ids, whether review is allowed, and an optional map of string keys to track id
 * sets.
 */
package com.velnoro.app.ui.shell.dialogs

data class CombineListsCompactPickModel(
    val candidates: List<CombineListCandidate>,
    val triggeringListId: String,
    val selectedLists: List<CombineListCandidate>,
    val selectedIds: Set<String>,
    val canReview: Boolean,
    val trackIds: Map<String, Set<Long>>?
)
