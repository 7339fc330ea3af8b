package com.velnoro.app.ui.screens.sources

/** Whether the folder's row may be removed now: while it syncs only when it is [FileSourceRowUi.removableWhileSyncing]. */
fun needsRefresh(source: FileSourceRowUi): Boolean = !source.isSyncing || source.removableWhileSyncing

val FileSourceRowUi.needsRefresh: Boolean get() = needsRefresh(this)
