/*
 * Carries the inputs that open the create-list dialog; only the type and connected sources are
 * required.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.ui.tags.ListPresentationKind

data class CreateListRequest(
    val initialType: ListPresentationKind,
    val connectedSources: List<Source>,
    val initialSourceId: Long? = null,
    val assignmentContext: CreateListAssignmentContext? = null,
    val initialName: String = "",
)
