/*
 * Returns the syncKey for the source instance with this id, or null when the DAO finds no row.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.SourceInstanceDao

internal class SyncKeyLookup(private val dao: SourceInstanceDao) {
    suspend operator fun invoke(id: Long): String? = dao.getById(id)?.syncKey
}
