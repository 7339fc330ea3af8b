/*
 * Lays out a sidebar section as a full-width column holding an optional header and then the
 * caller's content. The outer column separates header and content by the design system's section
 * spacing, while items inside the content sit flush. With animateExpansion left true, size changes
 * animate rather than jump.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

@Composable
fun SidebarSection(
    title: String?,
    animateExpansion: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (animateExpansion) {
                        // When the measured size changes, the column animates to the new size over
                        // 200 ms with the emphasized easing token.
                        Modifier.animateContentSize(
                            animationSpec =
                                tween(
                                    durationMillis = 200,
                                    easing = MotionTokens.MotionAliases.emphasizedEasing,
                                ),
                        )
                    } else {
                        // A bare Modifier adds nothing, so the chain is unchanged when animation
                        // is off.
                        Modifier
                    },
                ),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sectionSpacing),
    ) {
        // A null title drops the header entirely, so the content starts at the top with no leading
        // spacing.
        if (title != null) {
            SidebarSectionHeader(title = title)
        }
        // The inner column keeps content items flush at 0.dp, so section spacing applies only
        // between the header and the content block.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            content()
        }
    }
}

@Composable
fun SidebarSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    TangleText(
        text = title,
        style = TangleDesignSystem.typography.sectionTitle,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
        modifier = modifier.padding(horizontal = 8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
