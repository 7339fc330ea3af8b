package com.velnoro.p3.platform.sync

/** A source's sync state, under the name the sync table uses. */
typealias SourceSyncState = SyncState
