/*
 * Adapts ChangeReviewOpener.open into a two-argument function. The review request and the
 * List<Source> callback pass through unchanged, so whatever open does with that callback decides
 * when sources come back.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.ChangeReviewOpener
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewRequest
import com.velnoro.p3.domain.core.Source

internal class OpenChangeReviewReference(
    private val ext: ChangeReviewOpener,
) : (ChangeReviewRequest, (List<Source>) -> Unit) -> Unit {
    override fun invoke(p1: ChangeReviewRequest, p2: (List<Source>) -> Unit) = ext.open(p1, p2)
}
