package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Tag

/**
 * Shared snapshot of tag lists, each paired with its tags indexed by a string key.
 */
private object TagsByKeyStore {
    /**
     * Volatile so readers see the latest snapshot; assign a new list instead of mutating it.
     */
    @Volatile
    var pairs: List<Pair<List<Tag>, Map<String, Tag>>> = emptyList()
}
