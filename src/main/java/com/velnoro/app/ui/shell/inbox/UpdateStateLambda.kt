package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem
import com.velnoro.p3.domain.inbox.InboxUnavailable

/** Copies the fields taken from [state], and [query], into [header]. */
internal fun updateHeaderState(state: InboxItem, header: InboxHeaderState, query: String): InboxHeaderState =
    header.copy(state.handle, state.displayName, state.unavailable == InboxUnavailable.SIGNED_OUT, query)
