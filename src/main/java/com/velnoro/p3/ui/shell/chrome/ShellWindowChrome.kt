/*
 * Draws a custom window title bar in Compose: a fixed-height row with a title area that takes all
 * free width, followed by minimize, maximize-or-restore and close caption buttons. The top-level
 * ShellWindowChrome builds the row, and the object of the same name only forwards to it and
 * exposes the height. Each CaptionButton keeps its own hover state and uses it to switch its
 * background and icon tint. Clicks go straight to the caller's callbacks, and no window state is
 * held here; the caller passes it in through restored.
 */
package com.velnoro.p3.ui.shell.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Fixed bar height that getChromeHeight returns, so anything that lays out around the chrome can
 * reserve the same 40 dp.
 */
private val ChromeHeight = 40.dp
/**
 * Width of every caption button; with three buttons they take 138 dp, and the title area gets
 * whatever is left.
 */
private val CaptionButtonWidth = 46.dp
/**
 * Hover background used only by the close button; the other buttons fall back to CaptionButton's
 * default.
 */
private val CloseButtonColor = Color(0xFFE81123)

fun getChromeHeight(): Dp = ChromeHeight

/** The chrome as the main window reaches it. */
object ShellWindowChrome {
    /**
     * A getter, so the value is read through getChromeHeight on each access instead of being
     * copied once.
     */
    val chromeHeight: Dp get() = getChromeHeight()

    /**
     * Inside this object, an unqualified ShellWindowChrome call would resolve to this member and
     * recurse forever, so the forward uses the fully qualified top-level name.
     */
    @Composable
    fun ShellWindowChrome(
        title: String,
        restored: Boolean,
        onClose: () -> Unit,
        onMinimize: () -> Unit,
        onMaximize: () -> Unit,
        modifier: Modifier = Modifier,
        content: (@Composable (Modifier, @Composable () -> Unit) -> Unit)? = null,
    ) = com.velnoro.p3.ui.shell.chrome.ShellWindowChrome(title, restored, onClose, onMinimize, onMaximize, modifier, content)
}

/**
 * If content is given, it receives the title area's modifier and a slot that draws the default
 * title, so callers can wrap or replace the title without touching the caption buttons.
 */
@Composable
fun ShellWindowChrome(
    title: String,
    restored: Boolean,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
    onMaximize: () -> Unit,
    modifier: Modifier = Modifier,
    content: (@Composable (Modifier, @Composable () -> Unit) -> Unit)? = null,
) {
    TangleTheme {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(ChromeHeight)
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone1)
                .testTag("ui-shell:window-chrome"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take all width the three buttons leave free. It only
            // works on a layout that is a direct child of this Row, so a custom content must apply
            // the modifier to its outer layout.
            val titleModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
            if (content == null) {
                Box(
                    modifier = titleModifier,
                    contentAlignment = Alignment.TopStart,
                ) {
                    WindowTitle(title = title)
                }
            } else {
                // The trailing lambda is the title slot handed to the caller's content; content
                // may place it, wrap it or drop it.
                content(titleModifier) {
                    WindowTitle(title = title)
                }
            }
            CaptionButton("Minimize", "ui-shell:window-chrome:minimize", onMinimize) {
                TangleIcon(
                    imageVector = AppIcons.minusLg,
                    contentDescription = null,
                    size = TangleIconSize.Icon16,
                    tint = it,
                )
            }
            // The label and glyph follow restored, but the test tag and callback stay the same, so
            // onMaximize must itself decide whether to maximize or restore.
            CaptionButton(
                title = if (restored) "Restore" else "Maximize",
                testTag = "ui-shell:window-chrome:maximize",
                onClick = onMaximize,
            ) { color ->
                if (restored) {
                    RestoreWindowGlyph(color = color)
                } else {
                    TangleIcon(
                        imageVector = AppIcons.square,
                        contentDescription = null,
                        size = TangleIconSize.Icon16,
                        tint = color,
                    )
                }
            }
            CaptionButton(
                title = "Close",
                testTag = "ui-shell:window-chrome:close",
                onClick = onClose,
                backgroundColor = CloseButtonColor,
                contentColor = Color.White,
            ) {
                TangleIcon(
                    imageVector = AppIcons.x,
                    contentDescription = null,
                    size = TangleIconSize.Icon16,
                    tint = it,
                )
            }
        }
    }
}

/**
 * Draws nothing but transparent space until hovered; content receives the tint to use and must
 * apply it itself.
 */
@Composable
private fun CaptionButton(
    title: String,
    testTag: String,
    onClick: () -> Unit,
    backgroundColor: Color = DesignColors.ContrastTheme.ContrastPrimary.instance.tone2,
    contentColor: Color = DesignColors.LightTheme.LightPrimary.instance.tone2,
    content: @Composable (Color) -> Unit,
) {
    // Remembered so that one source is shared by clickable, which reports hover events, and by the
    // hover state read below, and so it survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // When not hovered, every button uses the same light tint; contentColor applies only while
    // hovered.
    val iconColor = if (hovered) contentColor else DesignColors.LightTheme.LightPrimary.instance.tone1
    // indication is null, so the hover background below is the only visual feedback; no ripple is
    // drawn on press.
    Box(
        modifier = Modifier
            .width(CaptionButtonWidth)
            .fillMaxHeight()
            .background(
                if (hovered) backgroundColor else Color.Transparent,
            )
            .clickable(
                onClickLabel = title,
                role = Role.Button,
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics { contentDescription = title }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        content(iconColor)
    }
}

@Composable
private fun WindowTitle(title: String) {
    // The title fills the whole slot, so the drag test tag covers the full title area and not just
    // the text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ui-shell:window-chrome:drag")
            .padding(start = TangleDesignSystem.spacing.titleInset),
        contentAlignment = Alignment.CenterStart,
    ) {
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.titleStyle,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun RestoreWindowGlyph(color: Color) {
    // Same token as the chrome row's background, so the fill blends with the bar behind the glyph.
    val backColor = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1
    Box(
        modifier = Modifier
            .size(10.dp)
            .drawBehind {
                val strokeWidth = 1.2f.dp.toPx()
                val inset = 0.5f.dp.toPx()
                val offset = 2.4f.dp.toPx()
                // Each square is inset on both sides and shifted by the offset on one axis. At 10
                // dp this gives 10 - 2.4 - 1 = 6.6 dp, with the back square spanning x 2.9–9.5 and
                // the front square spanning y 2.9–9.5, so the two overlap by 4.2 dp on each axis.
                val rectangleSize = size.minDimension - offset - (inset * 2)
                // Back square outline, then a fill that hides its overlap, then the front square outline.
                drawRect(
                    color = color,
                    topLeft = Offset(inset + offset, inset),
                    size = Size(rectangleSize, rectangleSize),
                    style = Stroke(width = strokeWidth),
                )
                // The fill must come after the back outline and before the front outline;
                // otherwise the back square's lines would show through the front one.
                drawRect(
                    color = backColor,
                    topLeft = Offset(inset, inset + offset),
                    size = Size(rectangleSize, rectangleSize),
                )
                drawRect(
                    color = color,
                    topLeft = Offset(inset, inset + offset),
                    size = Size(rectangleSize, rectangleSize),
                    style = Stroke(width = strokeWidth),
                )
            },
    )
}
