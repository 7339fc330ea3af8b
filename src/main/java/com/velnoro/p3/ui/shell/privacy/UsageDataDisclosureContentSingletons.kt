/*
 * Holds two stored composable lambdas that pass a caller-given Modifier to
 * UsageDataDisclosureColumn. One lists usageItems under a collected title with a seal-check icon,
 * and the other lists dataTypeItems under a never-collected title with a prohibit icon.
 */
package com.velnoro.p3.ui.shell.privacy

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

internal object UsageDataDisclosureContentSingletons {
    /**
     * Created once with the object, so every caller shares this lambda; the modifier goes through
     * to the column unchanged.
     */
    val collectedDisclosure: @Composable (modifier: Modifier) -> Unit = { modifier ->
        CollectedDisclosureBody(modifier)
    }
    val neverCollectedDisclosure: @Composable (modifier: Modifier) -> Unit = { modifier ->
        NeverCollectedDisclosureBody(modifier)
    }
}

@Composable
private fun CollectedDisclosureBody(modifier: Modifier) {
    UsageDataDisclosureColumn(
        title = "We collect things like:",
        items = usageItems,
        icon = AppIcons.sealCheckFill,
        iconColor = DesignColors.LightTheme.LightTertiary.tone1,
        modifier = modifier,
    )
}

@Composable
private fun NeverCollectedDisclosureBody(modifier: Modifier) {
    UsageDataDisclosureColumn(
        title = "We never collect:",
        items = dataTypeItems,
        icon = AppIcons.prohibitFill,
        iconColor = DesignColors.LightTheme.LightSurface.surface,
        modifier = modifier,
    )
}
