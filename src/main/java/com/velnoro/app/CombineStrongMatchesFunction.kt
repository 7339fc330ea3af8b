/*
 * Binds combineStrongMatches on the given controller into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun CombineStrongMatchesFunction(controller: CombineSuggestionsController): () -> Unit =
    controller::combineStrongMatches
