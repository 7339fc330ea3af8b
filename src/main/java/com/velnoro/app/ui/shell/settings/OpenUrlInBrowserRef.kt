/*
 * Singleton callback that passes each URL string unchanged to openUrlInBrowser.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.app.openUrlInBrowser

internal object OpenUrlInBrowserRef : (String) -> Unit {
    override operator fun invoke(p1: String): Unit {
        return openUrlInBrowser(p1)
    }
}
