/*
 * Models the results of a tag rename: no change, a rejected name with its message, or success with
 * two tags.
 */
package com.velnoro.p3.ui.components.tagdetails

import com.velnoro.p3.domain.core.Tag

sealed interface RenameOutcome {
    data object Unchanged : RenameOutcome

    data class Invalid(
        val message: String
    ) : RenameOutcome

    data class Renamed(
        val optimisticTag: Tag,
        val updatedTag: Tag
    ) : RenameOutcome
}
