package com.velnoro.p3.platform.files

import com.velnoro.p3.data.room.DatabaseLocation
import java.io.File

/** The program's data folder, the one that holds the library database (see [DatabaseLocation]). */
object TangleRootLocator {
    fun root(): File = DatabaseLocation.dataFolder().absoluteFile

    fun resolve(): String = root().path
}
