package com.velnoro.payments.ui.shell.membership

/**
 * Adapts showPlan() to a no-argument callback for the dialog.
 */
private class ChooseSupportAction(
    private val viewModel: SupporterDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showPlan()
    }
}
