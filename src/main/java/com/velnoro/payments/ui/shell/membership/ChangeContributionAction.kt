/*
 * Adapts selectContribution() to a one-argument callback, passing each chosen contribution
 * straight to the view model.
 */
package com.velnoro.payments.ui.shell.membership

private class ChangeContributionAction(
    private val viewModel: SupporterDialogViewModel,
) : (SupporterContribution) -> Unit {
    override fun invoke(contribution: SupporterContribution) =
        viewModel.selectContribution(contribution)
}
