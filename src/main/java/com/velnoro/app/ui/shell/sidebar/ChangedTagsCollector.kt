/*
 * Clears pending tag changes once the committed tags already show them. Each emission pairs the
 * committed tag list with a map from tag key to pending change, where null means removal. Changes
 * that still differ from committed state are kept. The controller's changedTags is rewritten only
 * when at least one entry was dropped.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.flow.FlowCollector

internal class ChangedTagsCollector(
    private val controller: ShellSidebarController,
) : FlowCollector<Pair<List<Tag>, Map<String, Tag?>>> {
    override suspend fun emit(value: Pair<List<Tag>, Map<String, Tag?>>) {
        val tags = value.first
        val tagMap = value.second
        // With no pending changes there is nothing to prune, so the key index is never built.
        if (tagMap.isEmpty()) return
        val tagsByKey = tags.associateBy { TagKeys.keyOf(it) }
        // Drop pending changes that the committed tags already reflect.
        val cleaned =
            tagMap.filter { (key, changedTag) ->
                val committed = tagsByKey[key]
                // A pending removal stays only while the committed list still holds that key.
                if (changedTag == null) {
                    committed != null
                } else {
                    // A rename to "X" is dropped once committed key "a" also has name "X" and the
                    // same source.
                    committed == null ||
                        committed.name != changedTag.name ||
                        committed.source != changedTag.source
                }
            }
        if (cleaned.size != tagMap.size) {
            controller.changedTags.value = cleaned
        }
    }
}
