/*
 * Builds a suspend CoroutineScope block that passes the enabled flag, captured when the block is
 * built, to toggle.setActive each time the block runs.
 */
package com.velnoro.app

import com.velnoro.p3.ui.highlight.HighlightToggle
import kotlinx.coroutines.CoroutineScope

internal fun SetFlagEffect(toggle: HighlightToggle, enabled: Boolean): suspend CoroutineScope.() -> Unit = {
    toggle.setActive(enabled)
}
