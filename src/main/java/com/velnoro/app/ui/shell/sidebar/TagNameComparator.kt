/*
 * Orders tags by lowercased name, so "Rock" and "rock" compare equal.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag
import java.util.Comparator

class TagNameComparator : Comparator<Tag> {
    override fun compare(o1: Tag, o2: Tag): Int = compareValues(
        o1.name.lowercase(),
        o2.name.lowercase(),
    )
}
