/*
 * Hosts the edit modal for one existing file source, found by id in the view model's state. It
 * closes itself once that source starts syncing, and it saves edits through addSource using the
 * same id.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.velnoro.p3.domain.core.TagRepository

@Composable
fun FileSourceEditHost(
    sourceId: Long?,
    viewModel: FileSourcesViewModel,
    tagRepository: TagRepository,
    onDone: () -> Unit
) {
    if (sourceId == null) return
    val state = viewModel.state.collectAsState()
    val dbSource =
        state.value.files
            .firstOrNull { it.id == sourceId }
    val isSyncing = state.value.isSyncing(sourceId)

    // Keyed on sourceId and isSyncing, so it reruns when syncing begins and calls onDone to close
    // the editor.
    LaunchedEffect(sourceId, isSyncing) {
        if (isSyncing) {
            onDone()
        }
    }

    // Renders nothing when no source has this id.
    if (dbSource == null || isSyncing) return

    val availableTags = rememberFileSourceAvailableTags(tagRepository)
    EditFileSourceModal(
        tags = availableTags,
        onSubmit = { name, rootPath, sourceType, selectedTags ->
            viewModel.addSource(sourceId, name, rootPath, selectedTags, sourceTypeForLabel(sourceType))
            onDone()
        },
        onDismiss = onDone,
        name = dbSource.name,
        location = dbSource.rootPath,
        sourceTypeIndex = dbSource.type.toSourceTypeIndex(),
        selectedTags = state.value.getTagsFor(dbSource.id)
    )
}

/**
 * For example, "source-child:file-source:42" yields 42. Any other prefix, or a suffix that is not
 * numeric or overflows Long, yields null.
 */
fun parseFileSourceChildId(value: String): Long? {
    if (!value.startsWith("source-child:file-source:")) return null
    return value.removePrefix("source-child:file-source:").toLongOrNull()
}
