package com.velnoro.app.ui.shell.syncresolve

/** Dismisses via [ResolveDuplicatesCountState.dismiss]. */
internal fun dismissAction(countState: ResolveDuplicatesCountState) = {
    countState.dismiss()
}
