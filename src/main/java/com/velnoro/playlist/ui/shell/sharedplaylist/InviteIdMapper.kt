/*
 * Yields the item when the flag is true, otherwise null.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

internal class InviteIdMapper {
    operator fun invoke(
        item: String?,
        flag: Boolean,
    ) = if (flag) item else null
}
