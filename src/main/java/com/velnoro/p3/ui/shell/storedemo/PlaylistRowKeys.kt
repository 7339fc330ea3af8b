package com.velnoro.p3.ui.shell.storedemo

/**
 * Builds namespaced row keys, e.g. "a1" becomes "playlist-purchase-demo-row-a1".
 */
object PlaylistRowKeys {
    fun rowKey(key: String): String = "playlist-purchase-demo-row-$key"
}
