package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The badge count for each emitted state. */
public fun Flow<InboxItem>.badgeCounts(): Flow<Int> = map { state -> countNewEntries(state) }
