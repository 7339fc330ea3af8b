package com.velnoro.player.ui.shell.compact

/**
 * Test-tag scheme for the mobile review-changes page pager: its tabs, its pages, and the
 * rows, badges and Keep buttons inside each page.
 */
object ReviewChangesPagerTags {
    /** The tab at [index]. */
    fun tabTag(index: Int): String = "review-changes-pager:tab:$index"

    /** The page at [index]. */
    fun pageTag(index: Int): String = "review-changes-pager:page:$index"

    /** The row with [itemKey] inside page [index]. */
    fun rowTag(
        index: Int,
        itemKey: String,
    ): String = "review-changes-pager:page:$index:row:$itemKey"

    /** The badge for the row with [itemKey] inside page [index]. */
    fun badgeTag(
        index: Int,
        itemKey: String,
    ): String = "review-changes-pager:page:$index:badge:$itemKey"

    /** The Keep button for the row with [itemKey] inside page [index]. */
    fun keepTag(
        index: Int,
        itemKey: String,
    ): String = "review-changes-pager:page:$index:keep:$itemKey"
}
