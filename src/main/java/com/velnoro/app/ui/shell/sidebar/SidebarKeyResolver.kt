package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao

/**
 * Implementation of [SyncKeyResolver] that resolves local Room IDs to sync keys and UUIDs,
 * and vice versa. Blank keys are treated as missing.
 */
internal class SidebarKeyResolver(
    private val sourceInstances: SourceInstanceDao,
    private val linkGroups: LinkGroupDao,
) : SyncKeyResolver {

    /**
     * A blank sync key is returned as null, the same as a missing row, so callers never receive an
     * empty key.
     */
    override suspend fun lookupLabel(id: Long): String? =
        sourceInstances.getById(id)?.syncKey?.takeIf { it.isNotBlank() }

    /**
     * The reverse lookup does not reject a blank input; it returns whatever row the DAO matches.
     */
    override suspend fun lookupId(syncKey: String): Long? =
        sourceInstances.getBySyncKey(syncKey)?.id

    /**
     * A blank UUID is reported as missing, in the same way as a blank sync key.
     */
    override suspend fun fetchLabel(id: Long): String? =
        linkGroups.getById(id)?.uuid?.takeIf { it.isNotBlank() }

    override suspend fun fetchId(uuid: String): Long? =
        linkGroups.getByUuid(uuid)?.id
}
