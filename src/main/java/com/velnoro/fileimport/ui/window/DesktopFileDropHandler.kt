/*
 * Installs drop targets on a window and all of its descendant components, and turns dropped files
 * and folders into import entries for a suspend callback. Drags are accepted only when a Java file
 * list or text/uri-list flavor is offered. On drop, the data is read first as a URI list and then
 * as a Java file list. Each file is resolved, kept only if it exists and is importable, and
 * deduplicated by path. Dropped directories are registered before the callback is launched, and
 * the returned function undoes every registration.
 */
package com.velnoro.fileimport.ui.window

import com.velnoro.p3.data.file.DirectoryRegistry
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.files.FileTypes
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.normalizePath
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The window's file drop target, as the main window installs it. */
object DesktopFileDropHandler {
    /** Dropped files and folders reach [callback]; the returned function removes the target. */
    fun installDropTarget(
        window: Component,
        scope: CoroutineScope,
        callback: suspend (List<DroppedFileImportEntry>) -> Unit,
    ): () -> Unit = com.velnoro.fileimport.ui.window.installDropTarget(window, scope, callback)
}

fun installDropTarget(component: Component, scope: CoroutineScope, onDrop: suspend (List<DroppedFileImportEntry>) -> Unit): () -> Unit {
    // Keeps each registered component's previous drop target, which may be null, so removal can
    // restore it; it also serves as the visited set that stops double registration.
    val dropTargets = LinkedHashMap<Component, DropTarget?>()
    val containerListeners = LinkedHashMap<Container, ContainerListener>()

    // One listener is shared by the component and all of its descendants
    val dropTargetListener = object : DropTargetAdapter() {
        override fun dragEnter(event: DropTargetDragEvent) = onDragEvent(event)
        override fun dragOver(event: DropTargetDragEvent) = onDragEvent(event)

        override fun drop(event: DropTargetDropEvent) {
            if (!hasDroppableFlavor(event.currentDataFlavors.toList())) {
                event.rejectDrop()
                event.dropComplete(false)
                return
            }
            // The drop must be accepted before its transfer data is read.
            event.acceptDrop(DnDConstants.ACTION_COPY)
            // Any exception while reading is logged and treated as an empty drop, which then
            // completes as failed.
            val droppedEntries = runCatching { readDroppedEntries(event.transferable) }
                .onFailure { logger.error("DesktopFileDropHandler", "Failed to read dropped files: ${it.message}", it) }
                .getOrDefault(emptyList())
            if (droppedEntries.isEmpty()) {
                event.dropComplete(false)
                return
            }
            val droppedFiles = droppedEntries.map { it.path }
            // Only entries that are directories on disk at this moment are registered; plain files
            // go to the callback only.
            val filesToRegister = droppedFiles.filter { File(it).isDirectory }
            DirectoryRegistry.registerDirectories(filesToRegister)
            // The callback runs asynchronously in the scope, so success is reported to the drag
            // source without waiting for the import.
            scope.launch { onDrop(droppedEntries) }
            event.dropComplete(true)
        }
    }

    // Installs the drop target on the component and, for containers, on every child added now or later
    fun registerComponent(current: Component) {
        // Makes repeat visits no-ops, for example when a component is reached both by the initial
        // walk and by a componentAdded event.
        if (current in dropTargets) return
        dropTargets[current] = current.dropTarget
        current.dropTarget = DropTarget(current, dropTargetListener)

        if (current is Container) {
            val listener = object : ContainerAdapter() {
                override fun componentAdded(event: ContainerEvent) {
                    registerComponent(event.child)
                }
            }
            containerListeners[current] = listener
            current.addContainerListener(listener)
            // The listener is attached before existing children are walked, so a child added
            // during the walk is still covered.
            current.components.forEach(::registerComponent)
        }
    }

    registerComponent(component)

    return {
        // Both maps are cleared after restoring, so calling the returned function a second time
        // does nothing.
        containerListeners.forEach { (container, listener) ->
            container.removeContainerListener(listener)
        }
        containerListeners.clear()
        dropTargets.forEach { (current, existingDropTarget) ->
            current.dropTarget = existingDropTarget
        }
        dropTargets.clear()
    }
}

private fun onDragEvent(event: DropTargetDragEvent) {
    if (hasDroppableFlavor(event.currentDataFlavors.toList())) {
        event.acceptDrag(DnDConstants.ACTION_COPY)
    } else {
        event.rejectDrag()
    }
}

/**
 * Returns null for missing, blank or non-importable paths. The display name is the file name; if
 * that is blank, as for a root such as "/", it is the text after the last slash or backslash, and
 * otherwise the whole path.
 */
internal fun toDroppedFileImportEntry(file: File): DroppedFileImportEntry? {
    val normalizedFile = file.toCanonicalOrAbsoluteFile()
    if (!normalizedFile.exists()) return null
    val entryPath = normalizedPath(normalizedFile)
    if (entryPath.isBlank()) return null

    // Directories always pass, while regular files must pass the FileTypes check on their
    // normalized path.
    val isImportablePath = normalizedFile.isDirectory || FileTypes.isImportablePath(entryPath)
    if (!isImportablePath) return null

    val displayName = normalizedFile.name.ifBlank {
        entryPath.substringAfterLast('/').substringAfterLast('\\')
    }.ifBlank { entryPath }

    return DroppedFileImportEntry(
        path = entryPath,
        name = displayName,
    )
}

/**
 * Two dropped items that resolve to the same normalized path, such as a link and its target, yield
 * one entry, and the first one is kept.
 */
fun readDroppedEntries(transferable: Transferable): List<DroppedFileImportEntry> {
    return readDroppedFiles(transferable)
        .asSequence()
        .mapNotNull(::toDroppedFileImportEntry)
        .distinctBy { entry -> entry.path }
        .toList()
}

private val logger: AppLogger
    get() = AppLogger.getInstance()

private fun readDroppedFiles(transferable: Transferable): List<File> {
    // A failure here is only warned about, so the Java file list can still supply the files.
    val uriListFiles = runCatching { transferable.readUriListFiles() }
        .onFailure { logger.warn("DesktopFileDropHandler") { "Couldn't read dropped uri list: ${it.message}" } }
        .getOrDefault(emptyList())
    if (uriListFiles.isNotEmpty()) return uriListFiles

    // Falls back to the Java file list when the URI list gives nothing
    return transferable.readJavaFileList()
}

private fun Transferable.readJavaFileList(): List<File> {
    if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
    // Elements that are not File instances are skipped.
    return when (val data = getTransferData(DataFlavor.javaFileListFlavor)) {
        is List<*> -> data.filterIsInstance<File>()
        else -> emptyList()
    }
}

private fun Transferable.readUriListFiles(): List<File> {
    val uriListFlavors = transferDataFlavors
        .filter { flavor -> flavor.mimeType.startsWith("text/uri-list", ignoreCase = true) }
    // Prefer a flavor that delivers the list as text
    val uriListFlavor = uriListFlavors
        .firstOrNull { flavor ->
            String::class.java.isAssignableFrom(flavor.representationClass) ||
                Reader::class.java.isAssignableFrom(flavor.representationClass)
        }
        ?: uriListFlavors.firstOrNull()
        ?: return emptyList()

    // A missing or unknown charset parameter falls back to UTF-8.
    val charset = uriListFlavor.getParameter("charset")
        ?.let { charsetName -> runCatching { Charset.forName(charsetName) }.getOrNull() }
        ?: Charsets.UTF_8
    // Any other representation class gives an empty list, which leads to the Java file list
    // fallback.
    val uriListText = when (val data = getTransferData(uriListFlavor)) {
        is String -> data
        is Reader -> data.readText()
        is InputStream -> String(data.use { it.readBytes() }, charset)
        is ByteArray -> String(data, charset)
        else -> return emptyList()
    }

    return uriListText.lineSequence()
        .map { it.trim().trimEnd('\u0000') }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapNotNull { uri ->
            runCatching { File(URI(uri)) }
                .onFailure { logger.warn("DesktopFileDropHandler") { "Ignoring dropped URI '$uri': ${it.message}" } }
                .getOrNull()
        }
        .toList()
}

private fun hasDroppableFlavor(flavors: List<DataFlavor>): Boolean {
    return flavors.any { flavor ->
        flavor == DataFlavor.javaFileListFlavor ||
            flavor.mimeType.startsWith("text/uri-list", ignoreCase = true)
    }
}

private fun File.toCanonicalOrAbsoluteFile(): File {
    // canonicalFile can throw an IOException, so the absolute file is used instead.
    return runCatching { canonicalFile }.getOrElse { absoluteFile }
}

fun normalizedPath(file: File): String {
    // Uses the same canonical-then-absolute fallback before the shared normalizePath.
    val enginePath = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
    return normalizePath(enginePath)
}
