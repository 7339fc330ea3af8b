/*
 * Maps an onboarding stage to its page position.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingPageKey(
    val stage: PreviewStage,
    val sourceIndex: Int,
    val sourceCount: Int,
    val membershipFlowEnabled: Boolean,
) {
    /**
     * Welcome is 0 and the sources follow it; with sourceCount 3 and membership on, Completion is
     * 1 + 3 + 1 = 5.
     */
    fun pageIndex(): Int = when (stage) {
        PreviewStage.Welcome -> 0
        PreviewStage.Connecting -> 1 + sourceIndex
        PreviewStage.Supporter -> 1 + sourceCount
        PreviewStage.Completion -> 1 + sourceCount + if (membershipFlowEnabled) 1 else 0
    }
}
