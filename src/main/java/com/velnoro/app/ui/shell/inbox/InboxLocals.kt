package com.velnoro.app.ui.shell.inbox

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A static local has no provider by default, so a read outside one gets null and callers must
 * handle that. Changing its value recomposes the whole provided subtree.
 */
internal val LocalInboxController = staticCompositionLocalOf<InboxBadgeState?> { null }
