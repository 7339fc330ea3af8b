/*
 * Orders tags with the wrapped comparator and breaks its ties by comparing TagKeys.sortKey values.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import java.util.Comparator

class TagFallbackComparator(
    private val comparator: Comparator<Tag>,
) : Comparator<Tag> {
    override fun compare(o1: Tag, o2: Tag): Int {
        val result = comparator.compare(o1, o2)
        return if (result != 0) result else compareValues(TagKeys.sortKey(o1), TagKeys.sortKey(o2))
    }
}
