package com.velnoro.payments.ui.shell.membership

/**
 * Adapts the view model's advance() to a no-argument callback.
 */
private class NextStepAction(
    private val viewModel: SupporterDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.advance()
    }
}
