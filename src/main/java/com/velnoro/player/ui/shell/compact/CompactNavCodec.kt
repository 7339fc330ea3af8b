/*
 * Flattens per-tab back stacks into one token list and parses that list back into a map. encode
 * walks the tabs in a fixed order and writes a "#tab" marker and the tab name, then a one-letter
 * tag for each entry followed by its string fields. decode reads the same tags, skips as many
 * tokens as each tag uses, and files the rebuilt entries under the latest recognised tab. Both
 * functions must agree on tags and field order, because the list has no other framing.
 */
package com.velnoro.player.ui.shell.compact

import com.velnoro.mobile.ui.shell.host.MobileShellTab

/**
 * Encodes the per-tab back stacks of a [CompactNavState] into a flat list of strings and decodes
 * them back. Each tab's stack is written only up to its first entry that cannot be encoded.
 */
internal object CompactNavCodec {
    /**
     * Only these two tabs are written, and only these names are accepted on decode; any other tab
     * name makes decode drop entries until the next marker.
     */
    private val tabOrder = listOf(MobileShellTab.Library, MobileShellTab.Search)

    fun encode(state: CompactNavState): List<String> = buildList {
        for (tab in tabOrder) {
            // takeWhile rather than filter, so the first unencodable entry ends the stack there:
            // [Source, X, Tracks] writes only Source.
            val stack = state.stackFor(tab).takeWhile { it.isEncodable() }
            // A tab with nothing to write gets no marker, so decode leaves it out of the result
            // map.
            if (stack.isEmpty()) continue
            add("#tab")
            add(tab.name)
            for (entry in stack) {
                when (entry) {
                    is CompactDestination.Source -> {
                        add("S")
                        add(entry.itemId)
                        add(entry.sourceName)
                        add(entry.label)
                    }
                    is CompactDestination.Folder -> {
                        add("F")
                        add(entry.itemId)
                        add(entry.sourceName)
                        add(entry.label)
                    }
                    is CompactDestination.Tracks -> {
                        // Tracks writes one field fewer than Source or Folder, three tokens in
                        // all, which is why decode consumes 3 for "T".
                        add("T")
                        add(entry.itemId)
                        add(entry.label)
                    }
                    CompactDestination.You -> add("Y")
                    CompactDestination.AllPlaylists -> add("P")
                    else -> Unit
                }
            }
        }
    }

    /**
     * The result holds only tabs that yielded at least one entry, in the order each tab's first
     * entry was decoded.
     */
    fun decode(list: List<String>): Map<MobileShellTab, List<CompactDestination>> {
        val result = LinkedHashMap<MobileShellTab, MutableList<CompactDestination>>()
        var currentTab: MobileShellTab? = null
        var i = 0
        while (i < list.size) {
            val token = list[i]
            if (token == "#tab") {
                val tabName = list.getOrNull(i + 1)
                // A missing or unknown name sets currentTab to null, so the entries after it are
                // still stepped over but discarded.
                currentTab = tabName?.let { name -> tabOrder.firstOrNull { it.name == name } }
                i += 2
                continue
            }
            val entry: CompactDestination?
            val consumed: Int
            when (token) {
                "S" -> {
                    val itemId = list.getOrNull(i + 1)
                    val sourceName = list.getOrNull(i + 2)
                    val label = list.getOrNull(i + 3)
                    entry =
                        if (itemId != null && sourceName != null && label != null) {
                            CompactDestination.Source(itemId, sourceName, label)
                        } else {
                            null
                        }
                    // consumed stays 4 even when fields run out: for ["#tab","Library","S","a"]
                    // the entry is null, and i jumps from 2 to 6, past size 4, so the loop ends.
                    consumed = 4
                }
                "F" -> {
                    val itemId = list.getOrNull(i + 1)
                    val sourceName = list.getOrNull(i + 2)
                    val label = list.getOrNull(i + 3)
                    entry =
                        if (itemId != null && sourceName != null && label != null) {
                            CompactDestination.Folder(itemId, sourceName, label)
                        } else {
                            null
                        }
                    consumed = 4
                }
                "T" -> {
                    val itemId = list.getOrNull(i + 1)
                    val title = list.getOrNull(i + 2)
                    entry =
                        if (itemId != null && title != null) {
                            CompactDestination.Tracks(itemId, title)
                        } else {
                            null
                        }
                    consumed = 3
                }
                "P" -> {
                    entry = CompactDestination.AllPlaylists
                    consumed = 1
                }
                "Y" -> {
                    entry = CompactDestination.You
                    consumed = 1
                }
                else -> {
                    entry = null
                    // An unknown token advances only one step, so decoding picks up again at the
                    // next recognised tag or marker.
                    consumed = 1
                }
            }
            val tab = currentTab
            if (tab != null) {
                if (entry == null) {
                    // A destination we can't reconstruct terminates this tab's encodable prefix;
                    // drop the tab's remaining persisted entries (encode would never write them).
                    currentTab = null
                } else {
                    result.getOrPut(tab) { mutableListOf() }.add(entry)
                }
            }
            i += consumed
        }
        return result
    }

    private fun CompactDestination.isEncodable(): Boolean =
        this is CompactDestination.Source ||
            this is CompactDestination.Folder ||
            this is CompactDestination.Tracks ||
            this == CompactDestination.You ||
            this == CompactDestination.AllPlaylists
}
