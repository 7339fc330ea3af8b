/*
 * Builds per-item stable keys for combined-list part rows in list details.
 */
package com.velnoro.mobile.ui.shell.host

object ListDetailsKeys {
    fun partKey(itemId: String): String = "compact-list-details:part:$itemId"
}
