/*
 * Binds combineStrongMatches on the given controller into a no-argument callback, the same binding
 * that CombineStrongMatchesFunction builds.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun CombineStrongMatchesFunctionTwo(controller: CombineSuggestionsController): () -> Unit =
    controller::combineStrongMatches
