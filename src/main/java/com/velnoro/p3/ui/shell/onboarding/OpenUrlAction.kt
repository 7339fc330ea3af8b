/*
 * Singleton function that passes each URL unchanged to openUrlInBrowser.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.openUrlInBrowser

object OpenUrlAction : (String) -> Unit {
    override fun invoke(url: String) {
        openUrlInBrowser(url)
    }
}
