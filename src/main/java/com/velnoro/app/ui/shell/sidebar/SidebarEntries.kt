package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/** A sidebar row as the library's context bar reads it: its id and its track count, once counted. */
data class SidebarCountEntry(val id: String, val trackCount: Long?)

/** The sidebar's rows with their counts, for the screens beside it; empty where no sidebar is shown. */
val LocalSidebarEntries: ProvidableCompositionLocal<State<List<SidebarCountEntry>>> =
    staticCompositionLocalOf { mutableStateOf(emptyList()) }

/** "1 track", "1,284 tracks"; null while the row's tracks are not counted. */
fun entryCountLabel(entry: SidebarCountEntry): String? =
    entry.trackCount?.let { "%,d track%s".format(it, if (it == 1L) "" else "s") }

/** [controller]'s rows (the tree's and the lists') with the counts loaded so far. */
@Composable
fun rememberSidebarEntries(controller: ShellSidebarController): State<List<SidebarCountEntry>> {
    val state = controller.state.collectAsState()
    val metrics = controller.metrics.collectAsState()
    return remember(controller) {
        derivedStateOf {
            val ready = state.value as? SidebarState.Ready ?: return@derivedStateOf emptyList()
            val counts = metrics.value.metrics
            ready.listItems.map { SidebarCountEntry(it.id, counts[it.metricItemId]?.totalCount) } +
                ready.model.sections.flatMap { it.items }.map { SidebarCountEntry(it.id, counts[it.id]?.totalCount) }
        }
    }
}
