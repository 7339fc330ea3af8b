package com.velnoro.fileimport.ui.window

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopFileDropHandlerTest {
    private fun transferable(flavor: DataFlavor, data: Any) = object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(flavor)
        override fun isDataFlavorSupported(candidate: DataFlavor) = candidate == flavor
        override fun getTransferData(candidate: DataFlavor) = data
    }

    @Test
    fun aDroppedFolderBecomesOneEntryAndFilesThatAreNotMusicStayOut() {
        val root = Files.createTempDirectory("drop").toFile()
        val folder = File(root, "Music").apply { mkdirs() }
        val song = File(root, "song.flac").apply { writeText("x") }
        val notes = File(root, "notes.txt").apply { writeText("x") }

        val fromFileList = readDroppedEntries(transferable(DataFlavor.javaFileListFlavor, listOf(folder, song, notes, folder)))
        assertEquals(listOf(folder.canonicalPath to "Music", song.canonicalPath to "song.flac"), fromFileList.map { it.path to it.name })

        // A desktop file manager hands the same folder over as a URI list, with comment lines.
        val uriList = DataFlavor("text/uri-list;class=java.lang.String")
        val fromUris = readDroppedEntries(transferable(uriList, "# dropped\r\n${folder.toURI()}\r\n"))
        assertEquals(listOf(folder.canonicalPath), fromUris.map { it.path })
    }
}
