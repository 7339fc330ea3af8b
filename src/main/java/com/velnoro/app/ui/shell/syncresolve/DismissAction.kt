package com.velnoro.app.ui.shell.syncresolve

/** Dismisses via [ResolveDuplicatesCountState.clearCount]. */
internal fun dismissAction(countState: ResolveDuplicatesCountState) = {
    countState.clearCount()
}
