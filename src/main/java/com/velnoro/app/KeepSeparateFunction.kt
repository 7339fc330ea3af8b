/*
 * Binds keepSeparate on the given controller into a callback taking one String.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun KeepSeparateFunction(controller: CombineSuggestionsController): (String) -> Unit =
    controller::keepSeparate
