/*
 * Wraps one account switch view model as a function object, so a gate choice can be passed around
 * as a plain callback.
 */
package com.velnoro.app

import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel

internal class ChooseAccountSwitchRef(
    private val viewModel: AccountSwitchViewModel,
) : (CollectionSyncAccountSwitchGate.Choice) -> Unit {
    /**
     * The choice is forwarded unchanged; nothing is filtered here.
     */
    override fun invoke(choice: CollectionSyncAccountSwitchGate.Choice) {
        viewModel.choose(choice)
    }
}
