/*
 * Sorts lazy list items by ascending offset, and equal offsets compare as 0.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListItemInfo

object LazyItemOffsetComparator : Comparator<LazyListItemInfo> {
    override fun compare(a: LazyListItemInfo, b: LazyListItemInfo): Int = a.offset.compareTo(b.offset)
}
