/*
 * Pure functions that derive the next CompactNavState from the current one for tab taps, pushes,
 * Library stack loads, removals and swaps of retained entries, plus one that picks what a back
 * press does. Each change goes through withTabStack, which copies the state and replaces only one
 * tab's stack. Most of them reset retapCount to zero, so a re-tap sequence starts over after any
 * other navigation.
 */
package com.velnoro.player.ui.shell.compact

import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * A tap on another tab only switches tabs. A tap on the selected tab first closes an open details
 * sheet. At an empty stack, the first re-tap scrolls to top and sets retapCount to 1. Otherwise
 * the stack is cleared and PopToRoot receives its entries topmost first, e.g. stack [A, B] gives
 * PopToRoot([B, A]).
 */
fun transitionTo(
    current: CompactNavState,
    tab: MobileShellTab,
    detailsOpen: Boolean,
): CompactNavTransition {
    if (tab != current.selectedTab) {
        return CompactNavTransition(
            state = current.copy(selectedTab = tab, retapCount = 0),
        )
    }
    if (detailsOpen) {
        return CompactNavTransition(
            state = current.copy(retapCount = 0),
            retap = NavigationEvent.CloseDetailsSheet,
        )
    }
    val stack = current.stackFor(tab)
    val atRoot = stack.isEmpty()
    if (atRoot && current.retapCount == 0) {
        return CompactNavTransition(
            state = current.copy(retapCount = 1),
            retap = NavigationEvent.ScrollToTop,
        )
    }
    return CompactNavTransition(
        state = withTabStack(current, tab, emptyList()).copy(retapCount = 0),
        retap = NavigationEvent.PopToRoot(stack.asReversed()),
    )
}

fun selectTab(current: CompactNavState, tab: MobileShellTab): CompactNavState =
    if (tab == current.selectedTab) {
        current
    } else {
        current.copy(selectedTab = tab, retapCount = 0)
    }

fun navigateToEntry(
    current: CompactNavState,
    entry: CompactDestination,
    tab: MobileShellTab,
): CompactNavState {
    val stack = current.stackFor(tab)
    val existingIndex = stack.indexOf(entry)
    // An entry already on the stack truncates back to it instead of being pushed twice, e.g. [A,
    // B, C] navigating to B yields [A, B].
    val next = if (existingIndex >= 0) {
        stack.take(existingIndex + 1)
    } else {
        stack + entry
    }
    return withTabStack(current, tab, next).copy(retapCount = 0)
}

fun setLibraryStack(
    current: CompactNavState,
    entries: List<CompactDestination>,
): CompactNavState {
    val topEntry = entries.lastOrNull()
    val existingStack = current.stackFor(MobileShellTab.Library)
    // If the requested top entry already sits in the Library stack, that stack is kept up to it
    // and the given entries are ignored. An empty list clears the stack. Library becomes the
    // selected tab in every case.
    val existingTop = topEntry?.let(existingStack::indexOf) ?: -1
    val preservedStack = when {
        topEntry == null -> emptyList()
        existingTop >= 0 -> existingStack.take(existingTop + 1)
        else -> entries
    }
    return withTabStack(current, MobileShellTab.Library, preservedStack).copy(
        selectedTab = MobileShellTab.Library,
        retapCount = 0,
    )
}

fun removeEntry(
    current: CompactNavState,
    entry: CompactDestination,
    tab: MobileShellTab,
): CompactNavState {
    val stack = current.stackFor(tab)
    // An absent entry returns the same instance unchanged. Here retapCount is left as it was.
    if (entry !in stack) return current
    return withTabStack(current, tab, stack - entry)
}

private val RETAINED_ENTRIES = setOf(
    CompactDestination.ResolveDuplicates,
    CompactDestination.CombineLists,
)

/**
 * Replaces the retained entries of the tab's stack with [entries], placed where the first
 * retained entry stood. The flag is true when [entries] holds an entry that was not there before.
 */
fun CompactNavState.replaceEntries(
    entries: List<CompactDestination>,
    tab: MobileShellTab = MobileShellTab.Sync,
): Pair<CompactNavState, Boolean> {
    val stack = stackFor(tab)
    val before = stack.filter { it in RETAINED_ENTRIES }
    if (before == entries) return this to false
    val insertAt = stack.indexOfFirst { it in RETAINED_ENTRIES }
    val nonRetained = stack.filter { it !in RETAINED_ENTRIES }
    // offset counts non-retained entries before the first retained one. For example, stack [A,
    // ResolveDuplicates, B] with entries [CombineLists] gives offset 1, next [A, CombineLists, B]
    // and a true flag. With no retained entries, the new ones are appended.
    val offset = if (insertAt < 0) nonRetained.size else stack.take(insertAt).count { it !in RETAINED_ENTRIES }
    val next = nonRetained.take(offset) + entries + nonRetained.drop(offset)
    val animate = entries.any { it !in before }
    return withTabStack(this, tab, next) to animate
}

/**
 * Map plus replaces or adds this tab's stack and leaves other tabs and the selected tab untouched.
 */
private fun withTabStack(
    current: CompactNavState,
    tab: MobileShellTab,
    stack: List<CompactDestination>,
): CompactNavState = current.copy(
    stacks = current.stacks + (tab to stack),
)

/** Resolves what a back press does, in priority order. */
fun resolveBackAction(context: CompactBackContext): CompactBackAction = when {
    // A collapsed sheet with a search return pending does not close here. That case falls through
    // to the player, queue and selection checks and then to ReturnFromSearch.
    context.detailsSheetOpen && (context.detailsSheetExpanded || !context.searchReturnPending) ->
        CompactBackAction.CloseSheet
    context.playerOpen && context.queueOpen -> CompactBackAction.CloseQueue
    context.playerOpen -> CompactBackAction.ClosePlayer
    context.selectionModeActive -> CompactBackAction.ExitSelectionMode
    context.searchReturnPending -> CompactBackAction.ReturnFromSearch
    context.returnsToOrigin -> CompactBackAction.ReturnToOrigin
    context.settingsPageOpen -> CompactBackAction.SettingsBackToList
    context.stackDepth > 0 -> CompactBackAction.PopStack
    // Only an empty stack on the Library tab leaves the app.
    context.selectedTab != MobileShellTab.Library -> CompactBackAction.GoToLibrary
    else -> CompactBackAction.LeaveApp
}
