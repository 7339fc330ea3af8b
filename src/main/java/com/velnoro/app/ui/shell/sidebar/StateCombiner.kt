package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector

private class StateCombiner {
    suspend fun combineStates(
        collector: FlowCollector<ShellSidebarInput>,
        values: Array<Any?>,
    ) {
        // Slot order must match the flows array: slot 0 holds the visible sources pair, slots 1 to
        // 10 the remaining inputs.
        val (voiceSources, voiceSourcesSettled) = values[0] as ShellSidebarVisibleSources
        collector.emit(
            ShellSidebarInput(
                voiceSources = voiceSources,
                voiceSourcesSettled = voiceSourcesSettled,
                people = values[1] as List<PersonInfo>,
                groups = values[2] as List<Tag>,
                selectedPersonSlugs = values[3] as Set<String>,
                activePersonSlugs = values[4] as Set<String>,
                sections = values[5] as List<PlaylistSection?>,
                tagRules = values[6] as List<TagRule>,
                contextVisibility = values[7] as List<TagListContextVisibility>,
                linkedCollections = values[8] as Boolean,
                linkedLists = values[9] as Boolean,
                mediaLibraries = values[10] as Boolean,
                null,
            ),
        )
    }
}
