/*
 * Lets the codec map source ids and linked-list ids to labels and back.
 */
package com.velnoro.app.ui.shell.sidebar

public interface SyncKeyResolver {
    public suspend fun lookupLabel(id: Long): String?

    public suspend fun lookupId(keyPart: String): Long?

    public suspend fun fetchLabel(id: Long): String?

    public suspend fun fetchId(keyPart: String): Long?
}
