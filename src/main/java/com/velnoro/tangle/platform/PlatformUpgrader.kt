package com.velnoro.tangle.platform

/**
 * Brings the ids that the library keeps for its Bandcamp copies up to date before the merge of
 * exact duplicates (SyncResolver runs it first when one is given).
 */
fun interface PlatformUpgrader {
    suspend fun upgradeCopyIds()
}
