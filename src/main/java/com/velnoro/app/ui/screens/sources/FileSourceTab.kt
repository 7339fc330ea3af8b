/*
 * Renders the file-sources settings tab. When there are no sources it shows an empty state;
 * otherwise it shows a table of rows built on each recomposition from the importer's state flow.
 * Three remembered values pick which overlay is shown: an importing flag, an edit id and a remove
 * id. Setting an id opens its dialog, and clearing it closes the dialog. While a dialog is open,
 * the tab registers a back handler under "files" that clears both ids. Failed imports post an
 * error message that stays until dismissed, and its Retry action feeds the failed paths back to
 * the importer.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.domain.feedback.FeedbackCenter
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.platform.paths.SourcePaths
import com.velnoro.player.ui.components.FileSourceStatus
import com.velnoro.app.ui.shell.settings.FileSourceTable
import com.velnoro.app.ui.shell.settings.LocalSettingsHost
import com.velnoro.app.ui.shell.settings.SettingsFilesEmptyState
import com.velnoro.app.ui.shell.settings.SettingsRemoveFileSourceDialog
import com.velnoro.app.ui.shell.library.kind
import com.velnoro.app.ui.shell.sidebar.SourceTypeLabels
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Tab listing the file sources, with their add, edit and remove dialogs. */
object FileSourceTab : Tab, KoinComponent {
    /**
     * Both dependencies are resolved lazily through Koin on first access, not when the object is
     * created.
     */
    private val deps: FileSourceDependencies by inject()
    private val feedback: FeedbackCenter by inject()

    override val options: TabOptions
        @Composable get() = TabOptions(index = 6u, title = "File")

    @Composable
    override fun Content() {
        val vm = deps.importer
        val tagStore = deps.sourceStore
        // result is not used here
        deps.fileRepository
        val state by vm.state.collectAsState()
        val scope = rememberCoroutineScope()
        // These three values hold the tab's UI state. A null id means the matching dialog is
        // closed.
        val importing = remember { mutableStateOf(false) }
        val editId = remember { mutableStateOf<Long?>(null) }
        val removeId = remember { mutableStateOf<Long?>(null) }

        // Publishes an error whose Retry action re-imports the paths that failed.
        fun publishImportFailed(failures: List<String>) {
            feedback.publish(
                FeedbackMessage(
                    id = "file-source-add-failed",
                    message = "Couldn’t add source",
                    actionLabel = "Retry",
                    onAction = {
                        scope.launch {
                            // Retry resolves just the previously failed paths. If some still fail,
                            // a new message carrying the smaller list is published. For example,
                            // if 3 paths fail and 2 succeed on retry, the next message holds 1
                            // path. Once the list comes back empty, the message is dismissed.
                            val remaining = vm.resolveSelectedPaths(failures)
                            if (remaining.isEmpty()) {
                                feedback.dismiss("file-source-add-failed")
                            } else {
                                publishImportFailed(remaining)
                            }
                        }
                    },
                    autoDismiss = false,
                    intent = FeedbackIntent.Error,
                ),
            )
        }

        val host = LocalSettingsHost.current
        val hasOpenDialog = editId.value != null || removeId.value != null

        // The effect is keyed on the open flag and both ids, so it re-runs whenever a dialog
        // opens, closes or switches. takeIf turns the lambda into null when no dialog is open,
        // which leaves the host without a back handler from this tab.
        LaunchedEffect(hasOpenDialog, editId.value, removeId.value) {
            host.setBackHandler("files", {
                editId.value = null
                removeId.value = null
            }.takeIf { hasOpenDialog })
        }
        // Clearing the handler on dispose keeps the host from holding a lambda that writes to this
        // tab's discarded state.
        DisposableEffect(host) {
            onDispose { host.setBackHandler("files", null) }
        }

        val knownTags = rememberFileSourceAvailableTags(tagStore)
        val files = state.files
        val rows =
            files.map { source ->
                val online = SourcePaths.isAvailable(source.rootPath)
                val isSyncing = state.isSyncing(source.id)
                FileSourceRowUi(
                    id = source.id,
                    name = source.name,
                    path = SourcePaths.displayPath(source.rootPath),
                    tags = state.getTagsFor(source.id),
                    status = if (online) FileSourceStatus.Online else FileSourceStatus.Offline,
                    canSync = online && !isSyncing,
                    isSyncing = isSyncing,
                    type = fileSourceTypeOf(source),
                    liveSync = state.liveStatus(source),
                    canOpenFolder = SourcePaths.openableFolder(source.rootPath) != null,
                )
            }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (files.isEmpty()) {
                SettingsFilesEmptyState(
                    onAction = { importing.value = true },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                FileSourceTable(
                    sources = rows,
                    onOpen = { id ->
                        val src = state.files.find { it.id == id }
                        val dir = src?.let { SourcePaths.openableFolder(it.rootPath) }
                        if (dir != null) {
                            BrowserLauncher.openFolder(dir)
                        }
                    },
                    onSync = { id ->
                        val src = state.files.find { it.id == id }
                        if (src != null) {
                            vm.syncSource(src.id)
                        }
                    },
                    onEdit = { id ->
                        if (!state.isSyncing(id)) {
                            editId.value = id
                        }
                    },
                    onRemove = { id ->
                        if (!state.isSyncing(id)) {
                            removeId.value = id
                        }
                    },
                    onAddFolder = { importing.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    onLiveSyncChange = vm::toggleFileSync,
                )
            }

            // onDone resets the importing flag, and onImported routes the list of failed paths
            // into the retry message.
            FileSourceImportHost(
                enabled = importing.value,
                viewModel = vm,
                onDone = { importing.value = false },
                onImported = ::publishImportFailed,
            )

            removeId.value?.let { id ->
                val source = state.files.find { it.id == id }
                // The guard is checked again at render time. If the source has disappeared or
                // started syncing since the dialog opened, the else branch clears the id, which
                // closes the dialog on the next recomposition.
                if (source != null && !state.isSyncing(id)) {
                    SettingsRemoveFileSourceDialog(
                        path = source.name,
                        onConfirm = {
                            vm.disconnectSource(id)
                            removeId.value = null
                        },
                        onDismiss = { removeId.value = null },
                        kind = SourceTypeLabels.labelFor(source.type.kind()),
                    )
                } else {
                    removeId.value = null
                }
            }

            editId.value?.let { id ->
                val source = state.files.find { it.id == id }
                // This uses the same render-time guard as the remove dialog, so an edit cannot
                // stay open on a missing or syncing source.
                if (source != null && !state.isSyncing(id)) {
                    EditFileSourceModal(
                        tags = knownTags,
                        onSubmit = { name, path, type, tags ->
                            vm.addSource(id, name, path, tags, sourceTypeForLabel(type))
                            editId.value = null
                        },
                        onDismiss = { editId.value = null },
                        name = source.name,
                        location = source.rootPath,
                        sourceTypeIndex = source.type.toSourceTypeIndex(),
                        selectedTags = state.getTagsFor(source.id),
                    )
                } else {
                    editId.value = null
                }
            }
        }
    }
}
