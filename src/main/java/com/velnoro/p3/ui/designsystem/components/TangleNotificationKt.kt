/*
 * Draws a notification card with a leading progress indicator or icon, a title with an optional
 * badge and body, link-style action buttons and an optional dismiss button. TangleNotification
 * picks one of two layouts depending on whether a secondary action is given. Both layouts share
 * the same clipped, filled and bordered container and call the private helpers leadingIndicator,
 * messageContent and dismissButton. Each helper emits nothing when its optional inputs are absent,
 * so unused parts drop out of the layout.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

/**
 * progress, indeterminate, animated and progressAppearance are only forwarded to the indicator
 * when showProgress is true, and onDismiss can only be triggered when isDismissible is true.
 */
@Composable
fun TangleNotification(
    title: String,
    modifier: Modifier = Modifier,
    badge: String? = null,
    contentDescription: String? = null,
    body: String? = null,
    icon: ImageVector? = null,
    showProgress: Boolean = false,
    progressAppearance: TangleNotificationProgressAppearance = TangleNotificationProgressAppearance.Determinate,
    progress: Float = 0.8f,
    indeterminate: Boolean = false,
    animated: Boolean = false,
    primaryAction: TangleNotificationAction? = null,
    secondaryAction: TangleNotificationAction? = null,
    isDismissible: Boolean = false,
    onDismiss: () -> Unit = {}
) {
    // The spacing scale is read once here and passed into messageContent, so the helpers use the
    // same spacing values as the container.
    val sp = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(Dimens.cornerRadius)

    // With a secondary action, the actions get their own row below the message.
    if (secondaryAction != null) {
        // width(IntrinsicSize.Max) sizes the card to its widest child's natural width, and widthIn
        // then clamps that. For example, content wanting 200dp is widened to 300dp, and content
        // wanting 900dp is capped at 640dp so the text wraps. Alignment.End places the action row
        // at the trailing edge, while the first row fills the width.
        Column(
            modifier = modifier
                .width(IntrinsicSize.Max)
                .widthIn(min = minWidth, max = maxWidth)
                .clip(shape)
                .background(DesignColors.ContrastTheme.SurfaceColors.tone5)
                .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.DividerColors.tone3, shape)
                .padding(horizontal = sp.space12, vertical = sp.space10),
            verticalArrangement = Arrangement.spacedBy(sp.space8),
            horizontalAlignment = Alignment.End
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sp.space12),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the indicator and message whatever width the dismiss button
                // leaves, so the button keeps its own size at the trailing edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(sp.space8),
                    verticalAlignment = Alignment.Top
                ) {
                    leadingIndicator(showProgress, progressAppearance, progress, indeterminate, animated, icon)
                    // The weight modifier is built here inside the RowScope and passed in, because
                    // messageContent is not a RowScope extension and could not call weight itself.
                    messageContent(sp, contentDescription, body, title, badge, Modifier.weight(1f))
                }
                // The row aligns children to Top, so space2 of vertical padding shifts the dismiss
                // button down from the top edge.
                dismissButton(isDismissible, onDismiss, Modifier.padding(vertical = sp.space2))
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(sp.space8),
                verticalAlignment = Alignment.Top
            ) {
                // The secondary action comes first in Neutral tone and the primary follows in
                // Brand tone, which puts the primary button at the trailing end.
                TangleButton(
                    label = secondaryAction.label,
                    onClick = secondaryAction.onClick,
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral
                )
                // The primary action stays optional in this layout. Without it, the action row
                // holds only the secondary button.
                if (primaryAction != null) {
                    TangleButton(
                        label = primaryAction.label,
                        onClick = primaryAction.onClick,
                        size = TangleButtonSize.ExtraSmall,
                        appearance = TangleButtonAppearance.Link,
                        tone = TangleButtonTone.Brand
                    )
                }
            }
        }
    } else {
        Row(
            modifier = modifier
                .width(IntrinsicSize.Max)
                .widthIn(min = minWidth, max = maxWidth)
                .clip(shape)
                .background(DesignColors.ContrastTheme.SurfaceColors.tone5)
                .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.DividerColors.tone3, shape)
                .padding(horizontal = sp.space12, vertical = sp.space10),
            horizontalArrangement = Arrangement.spacedBy(sp.space12),
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(sp.space8),
                verticalAlignment = Alignment.Top
            ) {
                leadingIndicator(showProgress, progressAppearance, progress, indeterminate, animated, icon)
                messageContent(sp, contentDescription, body, title, badge, Modifier.weight(1f))
            }
            if (primaryAction != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sp.space8),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(vertical = sp.space2)
                ) {
                    TangleButton(
                        label = primaryAction.label,
                        onClick = primaryAction.onClick,
                        size = TangleButtonSize.ExtraSmall,
                        appearance = TangleButtonAppearance.Link,
                        tone = TangleButtonTone.Brand
                    )
                    dismissButton(isDismissible, onDismiss, Modifier)
                }
            } else {
                // Without a primary action, the dismiss button gets the space2 vertical padding
                // directly, matching the offset used in the other layout.
                dismissButton(isDismissible, onDismiss, Modifier.padding(vertical = sp.space2))
            }
        }
    }
}

/**
 * These are the width bounds applied by widthIn in both layouts.
 */
private val minWidth = 300.dp
private val maxWidth = 640.dp

@Composable
private fun leadingIndicator(
    showProgress: Boolean,
    progressAppearance: TangleNotificationProgressAppearance,
    progress: Float,
    indeterminate: Boolean,
    animated: Boolean,
    icon: ImageVector?
) {
    // Progress takes precedence: when showProgress is true, a non-null icon is ignored. When both
    // are off, nothing is emitted and no spacedBy gap is added.
    if (showProgress) {
        TangleProgressIndicator(
            appearance = progressAppearance,
            progress = progress,
            indeterminate = indeterminate,
            animated = animated
        )
    } else if (icon != null) {
        // A null contentDescription means the icon adds no accessibility label of its own.
        TangleIcon(imageVector = icon, contentDescription = null, size = TangleIconSize.Icon20)
    }
}

@Composable
private fun messageContent(
    sp: SpacingScale,
    contentDescription: String?,
    body: String?,
    title: String,
    badge: String?,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sp.space2),
        horizontalAlignment = Alignment.Start
    ) {
        // A non-null contentDescription is set as semantics on the title row only, not on the
        // body. When it is null, the elvis falls back to a bare Modifier, so then() leaves the
        // chain unchanged.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    contentDescription?.let { description ->
                        Modifier.semantics { this.contentDescription = description }
                    } ?: Modifier
                ),
            horizontalArrangement = Arrangement.spacedBy(sp.space8),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title's weight takes the remaining row width, so the badge keeps its natural
            // size at the end, and a long title wraps instead of pushing the badge out.
            TangleText(
                text = title,
                textStyle = TangleDesignSystem.typography.titleStyle(),
                color = DesignColors.DarkTheme.TangleColors.tone1,
                modifier = Modifier.weight(1f)
            )
            if (badge != null) {
                TangleBadge(label = badge, size = TangleBadgeSize.Small)
            }
        }

        // Only null skips the body. An empty string still emits a TangleText and the space2 gap
        // above it.
        if (body != null) {
            TangleText(
                text = body,
                textStyle = TangleDesignSystem.typography.bodyStyle(),
                color = DesignColors.DarkTheme.TangleColors.tone6,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun dismissButton(
    isDismissible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier
) {
    // When isDismissible is false nothing is emitted, so the parent row's spacing adds no gap for
    // the absent button.
    if (isDismissible) {
        // The accessibility label is a fixed English string here, not taken from a parameter.
        TangleIconButton(
            contentDescription = "Dismiss notification",
            icon = AppIcons.close,
            onClick = onDismiss,
            modifier = modifier,
            size = TangleIconButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral
        )
    }
}
