package com.velnoro.p3.ui.shell.compact.refresh

/** Keys for pull-refresh state. */
internal object PullRefreshKeys {
    /** The key for one source. */
    fun sourceKey(sourceId: String) = "compact-pull-refresh:source:$sourceId"
}
