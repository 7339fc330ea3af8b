/*
 * Binds toggleList on the given controller into a callback taking two Strings.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun ToggleListFunction(controller: CombineSuggestionsController): (String, String) -> Unit =
    controller::toggleList
