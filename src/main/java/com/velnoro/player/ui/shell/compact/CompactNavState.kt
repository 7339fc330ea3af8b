package com.velnoro.player.ui.shell.compact

import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * The selected compact tab, the back stack of each tab, and how often the active tab was re-tapped.
 */
data class CompactNavState(
    val selectedTab: MobileShellTab = MobileShellTab.Library,
    val stacks: Map<MobileShellTab, List<CompactDestination>> =
        emptyMap(),
    val retapCount: Int = 0,
) {
    fun stackFor(tab: MobileShellTab): List<CompactDestination> = stacks[tab] ?: emptyList()

    fun currentStack(): List<CompactDestination> = stackFor(selectedTab)

    /** Top entry of a given tab's back stack, or null if that stack is empty. */
    fun topEntry(tab: MobileShellTab): CompactDestination? =
        stackFor(tab).lastOrNull()

    /**
     * The entry directly under [entry] on [tab]'s back stack, or null if [entry] is the root of
     * (or absent from) that stack.
     */
    fun previousEntry(entry: CompactDestination, tab: MobileShellTab): CompactDestination? {
        val stack = stackFor(tab)
        // lastIndexOf picks the uppermost copy when the same destination appears more than once.
        val idx = stack.lastIndexOf(entry)
        // Index 0 is the root and has nothing beneath it; -1 means not on the stack.
        return if (idx > 0) stack[idx - 1] else null
    }
}
