/*
 * Exposes InboxKeys.tabKey as an (InboxTab) -> String function, returning its key unchanged.
 */
package com.velnoro.app.ui.shell.inbox

internal class TabLabelFunction(private val receiver: InboxKeys) : (InboxTab) -> String {
    override fun invoke(tab: InboxTab): String {
        return receiver.tabKey(tab)
    }
}
