/*
 * Holds two stored composable lambdas that draw privacy item lists. One pairs usageItems with a
 * check icon and the other pairs dataTypeItems with a close icon, each with its own color.
 */
package com.velnoro.p3.ui.shell.privacy

import androidx.compose.runtime.Composable
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

internal object CompactPrivacyContentSingletons {
    /**
     * Each val is set once when the object is created, so every caller gets the same lambda
     * instance.
     */
    val dataCollectedContent: @Composable () -> Unit = { DataCollectedBody() }
    val dataNotCollectedContent: @Composable () -> Unit = { DataNotCollectedBody() }
}

@Composable
private fun DataCollectedBody() {
    usageItems.forEachIndexed { index, item ->
        if (index > 0) CompactPrivacyDivider()
        CompactPrivacyRow(item, AppIcons.check, DesignColors.LightTheme.LightTertiary.tone1)
    }
}

@Composable
private fun DataNotCollectedBody() {
    dataTypeItems.forEachIndexed { index, item ->
        if (index > 0) CompactPrivacyDivider()
        CompactPrivacyRow(item, AppIcons.close, DesignColors.LightTheme.LightSurface.surface)
    }
}
