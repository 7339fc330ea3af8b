/*
 * Wraps the view model's selectTab as an (InboxTab) -> Unit function value, forwarding each tab
 * unchanged.
 */
package com.velnoro.app.ui.shell.inbox

internal class SelectTabFunction(private val receiver: InboxViewModel) : (InboxTab) -> Unit {
    override fun invoke(tab: InboxTab) {
        receiver.selectTab(tab)
    }
}
