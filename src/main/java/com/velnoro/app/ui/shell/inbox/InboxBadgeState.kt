package com.velnoro.app.ui.shell.inbox

import kotlinx.coroutines.flow.StateFlow

/** The bottom-nav badge's reactive inputs: whether it is shown at all and the new-arrival count. */
class InboxBadgeState(val enabled: StateFlow<Boolean>, val newCount: StateFlow<Int>)
