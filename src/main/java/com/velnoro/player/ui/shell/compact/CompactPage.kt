package com.velnoro.player.ui.shell.compact

import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * Compact 模式下的页面：[TabStack] 或 [TrackPage]。
 */
internal sealed interface CompactPage {
    /** tab 路由栈，[below] 为其下方的目标。 */
    data class TabStack(
        val tab: MobileShellTab,
        val below: CompactDestination? = null,
    ) : CompactPage

    /** 曲目页。 */
    data object TrackPage : CompactPage
}
