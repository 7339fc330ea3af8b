/*
 * Binds the controller's combine into a callback taking a String and a list of Strings.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun CombineFunction(controller: CombineSuggestionsController): (String, List<String>) -> Unit =
    controller::combine
