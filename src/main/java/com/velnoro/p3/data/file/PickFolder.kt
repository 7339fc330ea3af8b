package com.velnoro.p3.data.file

/** One folder from the desktop's folder chooser, starting in [initialDir]; blank when cancelled. */
suspend fun pickFolder(initialDir: String? = null): String = FolderPicker.pick(initialDir)
