package com.velnoro.p3.domain.sources.folders

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.targets.SourceFolderResolver as TargetFolders

/** Which sources read their tracks from this machine: its folders, or a desktop program's library. */
object SourceFolderResolver {
    /** A folder source, or one that reads a desktop program's library (which only a desktop can read). */
    fun isFolderBacked(source: Source): Boolean =
        TargetFolders.foldersFor(source).isNotEmpty() ||
            SourceDeviceChecker.check(source.type, profile = DeviceProfile.Mobile) != SourceDeviceSupport.Supported

    /** Whether changes waiting for the source can be synced on a computer that reads it. */
    fun isPendingSyncable(source: Source): Boolean = isFolderBacked(source)
}
