package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DialogRoleTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * Optional extra content drawn on top of the dialog scrim by the dialog
 * family; nothing is drawn while it is unset.
 */
private val LocalDialogContainer =
	staticCompositionLocalOf<(@Composable BoxScope.() -> Unit)?> { null }

@Composable
private fun renderTangleDialog(
	surface: DialogRoleTokens,
	outerPadding: Dp,
	onDismiss: () -> Unit,
	mode: TangleDialogBodyMode,
	insets: TangleDialogInsetOptions,
	width: TangleDialogWidth,
	minWidth: Dp,
	spacing: SpacingScale,
	maxWidth: Dp,
	modifier: Modifier,
	requester: FocusRequester,
	shape: Shape,
	size: DpSize,
	showClose: Boolean,
	content: @Composable ColumnScope.() -> Unit,
	header: TangleDialogHeader,
	headerHeight: Dp?,
	footerContent: @Composable () -> Unit,
	footer: TangleDialogFooter?,
	footerLayout: TangleDialogFooterLayout
) {
	Box(modifier = Modifier.fillMaxSize()) {
		// Escape handling sits on the scrim layer, so a key event that the dialog's own handlers
		// leave unconsumed still reaches it on the way up and dismisses.
		BoxWithConstraints(
			modifier = Modifier
				.fillMaxSize()
				.background(surface.overlay)
				.padding(outerPadding)
				.onKeyEvent(remember(onDismiss) { EscapeKeyDismissB(onDismiss) }),
			contentAlignment = Alignment.Center,
			propagateMinConstraints = false,
		) {
			TangleDialogLayout(
				mode,
				insets,
				width,
				minWidth,
				spacing,
				maxWidth,
				modifier,
				requester,
				onDismiss,
				shape,
				size,
				showClose,
				surface,
				content,
				header,
				headerHeight,
				footerContent,
				footer,
				footerLayout
			)
		}

		// Invoked after the scrim box so any container content draws above both the scrim and the
		// dialog; while the local is null nothing extra is composed.
		LocalDialogContainer.current?.invoke(this)
	}
}

/**
 * Lightweight branch used by [TangleBareDialog] — no title, no footer.
 */
@Composable
private fun renderTangleBareDialog(
	spacing: SpacingScale,
	shape: RoundedCornerShape,
	size: DpSize,
	appearance: TangleButtonAppearance,
	showClose: Boolean,
	modifier: Modifier,
	requester: FocusRequester,
	onDismiss: () -> Unit,
	content: @Composable () -> Unit,
	surface: DialogRoleTokens
) {
	Box(modifier = Modifier.fillMaxSize()) {
		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(surface.overlay)
				.padding(spacing.space24),
			contentAlignment = Alignment.Center,
		) {
			// The caller's modifier goes first, so its changes apply outside the fixed size, clip
			// and border set here.
			Box(
				modifier = modifier
					.width(size.width)
					.height(size.height)
					.focusRequester(requester)
					.focusable()
					.onKeyEvent(remember(onDismiss) { EscapeKeyDismissA(onDismiss) })
					.clip(shape)
					.background(surface.surface)
					.border(TangleDesignSystem.borders.width, surface.border, shape)
					.semantics { dialog() }
					.testTag("ui-shell:bare-dialog"),
				propagateMinConstraints = false,
			) {
				// Content is composed before the close button, so the button draws on top of it in
				// the top-end corner.
				content.invoke()
				if (showClose) {
					TangleIconButton(
						onClick = onDismiss,
						icon = AppIcons.close,
						modifier = Modifier
							.align(Alignment.TopEnd)
							.padding(spacing.space12),
						contentDescription = "Close dialog",
						size = TangleIconButtonSize.ExtraSmall,
						appearance = appearance,
						tone = TangleButtonTone.Neutral,
					)
				}
			}
		}

		// Drawn last for the same reason as in the full dialog, so container content sits above
		// the scrim.
		LocalDialogContainer.current?.invoke(this)
	}
}

/**
 * Defaults to false, so anything outside a dialog reads false unless a provider sets it.
 */
val LocalDialogFlag = staticCompositionLocalOf { false }

private fun DisposableEffectScope.attachDialogController(controller: DialogController?): DisposableEffectResult {
	// Null-safe on both sides: with no controller, neither attach nor detach happens, and detach
	// always pairs with an earlier attach.
	controller?.attach()
	return onDispose { controller?.detach() }
}

/**
 * No-op callback for callers that do not track height changes.
 */
private val ignoreHeightChange: (Dp) -> Unit = {}

private fun reportHeight(onHeightChanged: (Dp) -> Unit, density: Density, size: IntSize) {
	// Converts pixels to Dp with the density passed in; at density 2.0, a 300 px height reports
	// 150.dp.
	onHeightChanged(with(density) { size.height.toDp() })
}

// Reports whether the content is taller than the viewport minus [threshold],
// once both heights have been measured.
private fun updateOverflow(
	enabled: Boolean,
	onOverflowChanged: (Boolean) -> Unit,
	threshold: Int,
	viewportHeight: MutableState<Int>,
	contentHeight: MutableState<Int>
) {
	// Both heights start at zero until first measured; the positive checks stop a half-measured
	// layout from reporting overflow. With viewport 600, threshold 40 and content 580, 580 > 560
	// reports true.
	if (enabled && viewportHeight.value > 0 && contentHeight.value > 0) {
		onOverflowChanged(contentHeight.value > viewportHeight.value - threshold)
	}
}

/**
 * The height is stored before the callback runs, so a callback that re-runs the overflow check
 * sees the new value.
 */
private fun storeContentHeight(onChanged: () -> Unit, contentHeight: MutableState<Int>, size: IntSize) {
	contentHeight.value = size.height
	onChanged()
}

private fun storeViewportHeight(onChanged: () -> Unit, viewportHeight: MutableState<Int>, size: IntSize) {
	viewportHeight.value = size.height
	onChanged()
}
