package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The signed-in account as a chip: its avatar beside its name (or email) and email. */
@Composable
fun SignedInAccountChip(
    displayName: String?,
    email: String,
    avatarImageUrl: String?,
    fillWidth: Boolean,
    testTag: String,
) {
    val name = displayName?.takeIf { it.isNotBlank() }
    Row(
        modifier = (if (fillWidth) Modifier.fillMaxWidth() else Modifier).testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountFooterAvatar(name = name ?: email, avatarUrl = avatarImageUrl)
        Column {
            TangleText(name ?: email, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (name != null) {
                TangleText(email, style = TangleDesignSystem.typography.bodySmall, color = DesignColors.DarkTheme.DarkPrimary.tone6, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
