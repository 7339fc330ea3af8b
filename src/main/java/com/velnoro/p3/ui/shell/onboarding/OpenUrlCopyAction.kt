/*
 * A second singleton that, like OpenUrlAction, hands each URL straight to openUrlInBrowser.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.openUrlInBrowser

object OpenUrlCopyAction : (String) -> Unit {
    override fun invoke(url: String) {
        openUrlInBrowser(url)
    }
}
