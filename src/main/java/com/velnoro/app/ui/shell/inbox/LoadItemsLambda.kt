package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem

/** Follow rows for the items of [state] at [nowMillis]. */
internal fun followRowsOf(state: InboxItem, nowMillis: Long): List<FollowingRowModel> =
    followRows(state.follows, nowMillis)
