package com.velnoro.app

/** Opens an external URL in the browser. */
data object OpenUrlInBrowserAction : (String) -> Unit {
    override fun invoke(url: String) = openUrlInBrowser(url)
}
