package com.velnoro.player.ui.shell.compact

/** 背划返回是否启用。 */
internal fun isBackSwipeEnabled(): Boolean =
    true
