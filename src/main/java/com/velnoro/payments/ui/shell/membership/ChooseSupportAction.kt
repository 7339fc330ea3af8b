package com.velnoro.payments.ui.shell.membership

/**
 * Adapts chooseSupport() to a no-argument callback for the dialog.
 */
private class ChooseSupportAction(
    private val viewModel: SupporterDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.chooseSupport()
    }
}
