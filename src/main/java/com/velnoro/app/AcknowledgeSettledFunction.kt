/*
 * Binds acknowledgeSettled on the given controller into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun AcknowledgeSettledFunction(controller: CombineSuggestionsController): () -> Unit =
    controller::acknowledgeSettled
