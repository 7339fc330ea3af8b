package com.velnoro.app.ui.shell.inbox

/** Tag strings for repeating elements: one per followed source, one per offered feed option. */
object FollowKeys {
    /** One followed source's menu trigger. */
    fun followMenuKey(sourceUrl: String): String = "inbox:following:$sourceUrl:menu"

    /** One followed source. */
    fun followKey(sourceUrl: String): String = "inbox:following:$sourceUrl"

    /** One Follow dialog option row, keyed by the offer's feed URL. */
    fun followOptionKey(feedUrl: String): String = "inbox:follow-option:$feedUrl"
}
