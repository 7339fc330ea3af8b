package com.velnoro.p3.data.file

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The folders that the user has handed to the program by dropping them on its window. */
object DirectoryRegistry {
    private val directories = ConcurrentHashMap.newKeySet<String>()

    fun registerDirectories(paths: List<String>) {
        paths.mapTo(directories) { File(it).absolutePath }
    }
}
