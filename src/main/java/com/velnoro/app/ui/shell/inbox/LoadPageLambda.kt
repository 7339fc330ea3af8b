package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem

/** The screen model for [activeTab] of [domainState] at [nowMillis]. */
internal fun tabScreenModel(
    domainState: InboxItem,
    activeTab: InboxTab,
    nowMillis: Long,
    query: String,
): InboxScreenModel = buildTabSections(domainState, activeTab, nowMillis, query = query)
