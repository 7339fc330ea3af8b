package com.velnoro.p3.data.file

/** Folder choosers on the desktop's own dialog. */
object FolderPicker {
    /** One folder, starting in [initialDir]; blank when cancelled. */
    suspend fun pick(initialDir: String?): String =
        DesktopFileDialogs.openFolders("Choose a folder", initialDir, multiple = false).firstOrNull().orEmpty()

    /** One or more folders to import; empty when cancelled. */
    suspend fun pickFolder(): List<String> =
        DesktopFileDialogs.openFolders("Choose folders to import", null, multiple = true)
}
