package com.velnoro.app.ui.shell.syncresolve

/** What Resolve duplicates shows over its list: the pair opened on its own (on the phone), if any. */
internal data class ResolveDuplicatesDetailState(val openPair: ResolveDuplicatesOpenPair?)
