package com.velnoro.p3.app.background

/** The current background activity. */
data class BackgroundActivity(
    val playback: BackgroundPlayback? = null,
    val backup: BackgroundWork? = null,
    val platformSync: BackgroundWork? = null,
    val download: BackgroundWork? = null,
) {
    /** Work items: platform sync, then download, then backup; null slots are omitted. */
    val items: List<BackgroundWork>
        get() = listOfNotNull(platformSync, download, backup)

    /**
     * Counts only the work items, so playback alone leaves this false.
     */
    val hasItems: Boolean
        get() = items.isNotEmpty()

    companion object {
        // Default instance with every slot null, so it has no items.
        val Empty = BackgroundActivity()
    }
}
