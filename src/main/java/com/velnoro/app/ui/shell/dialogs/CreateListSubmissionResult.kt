/*
 * Immutable result of submitting a new list: its name and kind, the tags created, and the source
 * ids that failed.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.tags.ListPresentationKind

data class CreateListSubmissionResult(
    val name: String,
    val type: ListPresentationKind,
    val createdTags: List<Tag>,
    val failedSourceIds: Set<Long>,
    val attempted: Boolean,
)
