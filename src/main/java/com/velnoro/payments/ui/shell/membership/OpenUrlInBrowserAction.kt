/*
 * Singleton callback that passes each URL string directly to openUrlInBrowser().
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.openUrlInBrowser

private object OpenUrlInBrowserAction : (String) -> Unit {
    override fun invoke(url: String) = openUrlInBrowser(url)
}
