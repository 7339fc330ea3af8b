/*
 * Stateless string callback that hands each URL to openUrlInBrowser().
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.openUrlInBrowser

private object OpenUrlAction : (String) -> Unit {
    override fun invoke(url: String) = openUrlInBrowser(url)
}
