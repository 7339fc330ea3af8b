/*
 * Wraps the controller's loadTracks as a suspend function from a list of CombineListCandidate to a
 * list of CombineListTrack, so it can only be invoked from a coroutine or another suspend
 * function.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController

internal fun LoadTracksFunction(
    controller: CombineSuggestionsController
): suspend (List<CombineListCandidate>) -> List<CombineListTrack> = controller::loadTracks
