/*
 * File-private snapshot that pairs tag lists with maps of tags keyed by Long.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Tag

private object TagsByIdStore {
    @Volatile
    var pairs: List<Pair<List<Tag>, Map<Long, Tag>>> = emptyList()
}
