package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputStyle
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.support.onHoverChanged

object FilterMenu {

    // Size of each star cell in compact chrome
    private val minTouchTargetSize: Dp = 48.dp

    /**
     * One labelled field of a time value; the label doubles as the accessibility label and unit is
     * shown only as the hint.
     */
    @Composable
    private fun TimePartInput(
        label: String,
        value: String,
        unit: String,
        onValueChange: (String) -> Unit,
        onDone: () -> Unit,
        modifier: Modifier = Modifier,
        focusRequester: FocusRequester? = null,
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = label,
                style = AppTheme.typography.inputLabel,
                color = DesignColors.Dark.Primary.tone6,
            )
            TangleInputText(
                value = value,
                onValueChange = onValueChange,
                onDone = onDone,
                hint = unit,
                hintStyle = TangleInputStyle.DefaultMedium,
                focusRequester = focusRequester,
                accessibilityLabel = label,
                isError = false,
                selectAllOnFocus = false,
                sanitize = ::sanitizeTimePart,
            )
        }
    }

    @Composable
    private fun StarPickerFilterMenuBody(
        selectedCount: Int,
        focusRequester: FocusRequester,
        onSelect: (Int) -> Unit,
    ) {
        // 0 means no star is hovered, which makes isFilled fall back to selectedCount.
        var hoveredStar by remember { mutableStateOf(0) }
        val spacing = AppTheme.spacing
        val isCompact = LocalShellChrome.current == ShellChrome.Compact
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space6, vertical = spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space0)
        ) {
            // Five stars give ratings 1..5; rating is index + 1, so a rating of 0 never names a
            // cell and is free to mean no selection.
            repeat(5) { index ->
                val rating = index + 1
                // While hovering, the preview follows the hovered star instead of the selection
                val isFilled = if (hoveredStar > 0) rating <= hoveredStar else rating <= selectedCount
                // Hover enlargement applies only outside compact chrome, so touch layouts never
                // scale; 1.25f on a 24dp icon previews at 30dp over 80 ms.
                val scale by animateFloatAsState(
                    targetValue = if (hoveredStar == rating && !isCompact) 1.25f else 1f,
                    animationSpec = tween(80, easing = MotionTokens.Easings.linearOutSlowInEasing),
                    label = "filterStarScale-$rating",
                )
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .then(
                                if (isCompact) {
                                    // Compact chrome gives each star a 48dp square cell; otherwise
                                    // each cell is only as wide as the 24dp icon plus space4.
                                    Modifier.size(minTouchTargetSize)
                                } else {
                                    Modifier.width(SizeTokens.IconSizes.size24 + spacing.space4)
                                },
                            )
                            .then(if (rating == 1) Modifier.focusRequester(focusRequester).focusable() else Modifier)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .onHoverChanged(
                                onEnter = { hoveredStar = rating },
                                onExit = { if (hoveredStar == rating) hoveredStar = 0 },
                            )
                            .tangleClickable(
                                role = null,
                                onClick = { onSelect(if (selectedCount == rating) 0 else rating) },
                            )
                            .semantics { role = Role.Button },
                ) {
                    TangleIcon(
                        imageVector = AppIcons.starFill,
                        contentDescription = if (isFilled) "$rating stars selected" else "$rating stars",
                        tint = if (isFilled) DesignColors.Light.Background.tone1 else DesignColors.Light.Primary.tone8,
                        modifier =
                            Modifier
                                .padding(horizontal = spacing.space2)
                                .size(SizeTokens.IconSizes.size24)
                                .scale(scale),
                    )
                }
            }
        }
    }
}
