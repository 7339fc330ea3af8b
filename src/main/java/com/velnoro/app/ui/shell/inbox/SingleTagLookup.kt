package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem

/** Detail for the selected uid when exactly one is selected, otherwise `null`. */
internal fun singleSelectedTagUid(source: InboxItem, selectedTagUids: Set<String>, query: String, nowMillis: Long) =
    selectedTagUids.singleOrNull()?.let { uid -> tagDetail(uid, source, nowMillis, query) }
