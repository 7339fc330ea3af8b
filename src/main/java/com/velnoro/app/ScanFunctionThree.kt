/*
 * Binds scan on the given controller into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun ScanFunctionThree(controller: CombineSuggestionsController): () -> Unit = controller::scan
