/*
 * Binds openSuggestionDetail on the given controller into a callback taking a nullable String, so
 * callers may pass null.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun OpenSuggestionDetailFunction(controller: CombineSuggestionsController): (String?) -> Unit =
    controller::openSuggestionDetail
