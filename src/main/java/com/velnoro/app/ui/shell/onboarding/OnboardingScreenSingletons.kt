package com.velnoro.app.ui.shell.onboarding

import androidx.compose.runtime.Composable
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.components.AppText
import com.velnoro.p3.ui.shell.privacy.UsageDataDisclosureContent

/**
 * Stable composable lambda singletons for the onboarding screen, so they keep their identity across recompositions.
 */
object OnboardingScreenSingletons {
    /** Empty composable slot. */
    val screenLambda: @Composable () -> Unit = {
        // intentionally empty
    }

    /**
     * Passed as a function reference so the disclosure link gets the same target each time.
     */
    private fun openPrivacyPolicy() {
        // Opens the privacy policy page in the browser; the link is a fixed string, so changing
        // the page means editing it here.
        BrowserLauncher.open("https://www.app-site.example/privacy")
    }

    /** Disclosure content whose link opens the privacy policy. */
    val privacyLinkLambda: @Composable () -> Unit = {
        UsageDataDisclosureContent(::openPrivacyPolicy)
    }

    /**
     * Description copy for the cloud-library option.
     */
    val cloudDescriptionLambda: @Composable () -> Unit = {
        AppText(
            text = "We'll combine the library on this device with your cloud library and keep them up to date across your devices.",
            style = DesignSystem.typography.body,
        )
    }
}
