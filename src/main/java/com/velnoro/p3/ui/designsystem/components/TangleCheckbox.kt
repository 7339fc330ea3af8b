/*
 * Draws a two-layer checkbox: an outer square that owns sizing, hover, pointer and click handling,
 * and a rounded inner square whose color reflects enabled, checked and hover state, holding either
 * a thin bar or a vector check mark. Every dimension comes from parallel `when` blocks over
 * TangleInputSize that read SizeTokens.ComponentSizes. Hover state flows from the interaction
 * source through collectIsHoveredAsState into the background choice. The check mark vector is
 * built once at file level and shared by every instance, and Checkbox forwards all its arguments
 * unchanged, passing indeterminate as filled.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * A simple boolean checkbox. With [filled] set, the box shows a filled bar instead of
 * the check mark, checked or not.
 */
@Composable
fun TangleCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    size: TangleInputSize = TangleInputSize.Medium,
    enabled: Boolean = true,
    filled: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    testTag: String? = null
) {
    val sizeVariant = SizeTokens.ComponentSizes
    // This only turns true through the hoverable modifier below, which is enabled only when the
    // box is clickable, unless the caller shares this interaction source with another hoverable
    // element.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // A null callback makes the box read-only even while enabled: it gets no hover, hand pointer
    // or click handling, yet still draws with the enabled colors.
    val clickable = enabled && onCheckedChange != null
    val outer = when (size) {
        TangleInputSize.Medium -> sizeVariant.size24
        TangleInputSize.Small -> sizeVariant.size20
    }
    val middle = when (size) {
        TangleInputSize.Medium -> sizeVariant.size20Fifth
        TangleInputSize.Small -> sizeVariant.size16Third
    }
    val check = when (size) {
        TangleInputSize.Medium -> sizeVariant.size13Point5
        TangleInputSize.Small -> sizeVariant.size11Point25
    }
    val fillWidth = when (size) {
        TangleInputSize.Medium -> sizeVariant.size11Point5
        TangleInputSize.Small -> sizeVariant.size9Point58
    }
    val fillHeight = when (size) {
        TangleInputSize.Medium -> sizeVariant.size1Point5
        TangleInputSize.Small -> sizeVariant.size1Point25
    }
    val checkHeight = when (size) {
        TangleInputSize.Medium -> sizeVariant.size9Point4
        TangleInputSize.Small -> sizeVariant.size7Point83
    }

    // Branch order matters: the disabled cases come first so a disabled box never shows hover
    // colors; for example, enabled=false and checked=true gives ContrastSecondary.tone5 whatever
    // isHovered is. Checked-and-hovered must also precede plain checked, or it could never be
    // reached.
    val background = when {
        !enabled && checked -> DesignColors.ContrastTheme.ContrastSecondary.tone5
        !enabled -> DesignColors.ContrastTheme.ContrastPrimary.tone5
        checked && isHovered -> DesignColors.ContrastTheme.ContrastSecondary.tone9
        checked -> DesignColors.ContrastTheme.ContrastSecondary.tone8
        isHovered -> DesignColors.ContrastTheme.ContrastPrimary.tone8
        else -> DesignColors.ContrastTheme.ContrastPrimary.tone7
    }

    // This one color tints both the filled bar and the check mark.
    val checkColor = if (enabled) DesignColors.LightTheme.LightPrimary.tone1
    else DesignColors.LightTheme.LightPrimary.tone6

    // The test tag is added only when non-null, and the outer size sets the touch and hover area
    // around the smaller inner square.
    Box(
        modifier = modifier
            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .size(outer)
            .hoverable(interactionSource, enabled = clickable)
            .then(
                if (clickable) {
                    // The click passes the inverse of the current checked value. The box holds no
                    // state of its own, so it only changes once the caller feeds the new value
                    // back through checked. The Checkbox role is set by the semantics modifier at
                    // the end of the chain.
                    Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .tangleIconClickable(
                            role = null,
                            onClick = { onCheckedChange?.invoke(!checked) }
                        )
                } else {
                    // The empty Modifier leaves the chain unchanged for read-only boxes.
                    Modifier
                }
            )
            .semantics { role = Role.Checkbox },
        contentAlignment = Alignment.Center
    ) {
        // Clipping comes before background so the state color follows the small-radius rounded
        // corners.
        Box(
            modifier = Modifier
                .size(middle)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                .background(background),
            contentAlignment = Alignment.Center
        ) {
            // Filled takes precedence over the check mark; an unchecked box that is not filled
            // draws nothing inside the middle square.
            if (filled) {
                // The bar is fillWidth by fillHeight with the medium radius, drawn in checkColor
                // whether checked is true or false.
                Box(
                    modifier = Modifier
                        .size(fillWidth, fillHeight)
                        .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                        .background(checkColor)
                )
            } else if (checked) {
                // The modifier size overrides the vector's default size, so the Small variant
                // scales the same path down to its smaller tokens.
                Icon(
                    imageVector = CheckMarkVector,
                    contentDescription = null,
                    modifier = Modifier.size(check, checkHeight),
                    tint = checkColor
                )
            }
        }
    }
}

/**
 * Built once when the file loads; its default width and height are the Medium check tokens, though
 * each Icon sets its own size.
 */
private val CheckMarkVector: ImageVector = ImageVector.Builder(
    name = "CheckboxCheckMark",
    defaultWidth = SizeTokens.ComponentSizes.size13Point5,
    defaultHeight = SizeTokens.ComponentSizes.size9Point4,
    viewportWidth = 13.4991f,
    viewportHeight = 9.39068f
).apply {
    // A single filled path whose white fill is replaced by the Icon tint.
    addPath(
        pathData = addPathNodes(
            "M12.231 0.206158C12.53 -0.0771544 13.004 -0.0672406 13.2906 0.228363" +
                "C13.5772 0.523994 13.5671 0.992512 13.2681 1.27584L4.92045 9.18455" +
                "C4.63035 9.45939 4.17247 9.45939 3.88237 9.18455L0.230999 5.72449" +
                "C-0.0680168 5.44116 -0.078045 4.97264 0.208538 4.67701" +
                "C0.495139 4.38141 0.969065 4.3715 1.26811 4.65481L4.40092 7.62251" +
                "L12.231 0.206158Z"
        ),
        fill = SolidColor(Color.White)
    )
}.build()

/** [TangleCheckbox] under the name some callers use; an [indeterminate] box shows the filled bar. */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    size: TangleInputSize = TangleInputSize.Medium,
    enabled: Boolean = true,
    indeterminate: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    testTag: String? = null,
) = TangleCheckbox(checked, onCheckedChange, modifier, size, enabled, indeterminate, interactionSource, testTag)
