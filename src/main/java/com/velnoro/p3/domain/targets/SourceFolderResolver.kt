package com.velnoro.p3.domain.targets

import com.velnoro.p3.domain.core.Source

/** The folders on this machine that a source reads its tracks from. */
object SourceFolderResolver {
    /** A file source's root folder; other sources read no folder. */
    fun foldersFor(source: Source): List<String> = listOfNotNull((source as? Source.File)?.rootPath)
}
