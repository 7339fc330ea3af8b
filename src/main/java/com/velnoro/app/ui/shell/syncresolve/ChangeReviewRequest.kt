package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source

/**
 * Scope of a change review: the sources to review and an optional tag id at
 * the source.
 */
data class ChangeReviewRequest(
    val sources: List<Source>? = null,
    val tagIdAtSource: String? = null,
)
