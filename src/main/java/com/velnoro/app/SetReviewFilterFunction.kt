/*
 * Binds setReviewFilter on the given controller into a one-argument callback that passes each
 * CombineReviewFilter it receives on to the controller.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineReviewFilter
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun SetReviewFilterFunction(controller: CombineSuggestionsController): (CombineReviewFilter) -> Unit =
    controller::setReviewFilter
