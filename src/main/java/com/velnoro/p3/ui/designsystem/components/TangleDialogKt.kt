package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults
import com.velnoro.p3.ui.designsystem.tokens.LayoutSizes
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Defaults to an empty slot so dialogs render without a provider.
 */
val LocalTangleDialogFooterSlot: ProvidableCompositionLocal<@Composable BoxScope.() -> Unit> =
    staticCompositionLocalOf { emptyFooterSlot() }

val LocalTangleDialogFlag: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { defaultFalseFlag() }

@Composable
fun TangleDialog(
    header: TangleDialogHeader,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    closeDelay: Dp? = null,
    focusRequester: FocusRequester? = null,
    width: TangleDialogWidth = TangleDialogWidth.Compact,
    mode: TangleDialogBodyMode,
    layout: TangleDialogFooterLayout = TangleDialogFooterLayout.Standard,
    footer: TangleDialogFooter? = null,
    insets: TangleDialogInsetOptions = TangleDialogInsetOptions(),
    dismissible: Boolean = true,
    fullScreen: Boolean = false,
    scrimColor: Color = TangleDialogDefaults.overlay().scrimColor,
    maxHeight: Dp? = null,
    elevation: Dp =
        LayoutSizes.size1200,
    cornerRadius: Dp = Dp.Unspecified,
    scrim: (@Composable BoxScope.() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
) {
    // Body and mode must agree: every mode other than None needs a body, and None must not get
    // one; either mismatch throws IllegalArgumentException during composition.
    require((mode == TangleDialogBodyMode.None) || body != null) {
        "Dialog body is required for $mode mode."
    }
    require((mode != TangleDialogBodyMode.None) || body == null) {
        "Dialog body is only supported by Inset and Scroll modes."
    }
    // A Wizard layout throws unless the footer exists and has a back label; a null footer fails
    // this check too.
    require((layout != TangleDialogFooterLayout.Wizard) || footer?.backLabel != null) {
        "Wizard dialogs require a back action."
    }

    // On the compact shell chrome the whole dialog is delegated and returns early, so fullScreen,
    // maxHeight, elevation and cornerRadius are not passed on and have no effect there.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactTangleDialog(
            header = header,
            onClose = onClose,
            modifier = modifier,
            closeDelay = closeDelay,
            focusRequester = focusRequester,
            width = width,
            mode = mode,
            layout = layout,
            footer = footer,
            insets = insets,
            dismissible = dismissible,
            scrimColor = scrimColor,
            scrim = scrim,
            body = body,
        )
        return
    }

    val spacing = TangleDesignSystem.getSpacing()
    val scrimTokens = TangleDialogDefaults.overlay()
    // A non-null maxHeight is used as the width value handed to the chrome as widthFraction,
    // taking precedence over the fullScreen and width choices.
    val containerWidth =
        maxHeight
            ?: when {
                fullScreen -> spacing.space0
                width == TangleDialogWidth.Full -> spacing.space1
                else -> spacing.space2
            }
    val shape =
        if (fullScreen) {
            RectangleShape
        } else {
            RoundedCornerShape(TangleDesignSystem.getRadii().value)
        }
    val dialogContainer = LocalDialogContainer.current
    val initialFocus = remember { FocusRequester() }

    // Keyed on Unit, focus is requested once when the dialog enters composition, not again when
    // focusRequester changes later.
    LaunchedEffect(Unit) {
        (focusRequester ?: initialFocus).requestFocus()
    }

    DisposableEffect(dialogContainer) {
        onDispose { }
    }

    // Outside clicks dismiss only when dismissible is true; the popup stays focusable either way
    // so keyboard focus lands inside it.
    Popup(
        onDismissRequest = onClose,
        properties =
            PopupProperties(
                focusable = true,
                dismissOnClickOutside = dismissible,
            ),
    ) {
        // The chrome always receives initialFocus, even when the caller supplied its own
        // focusRequester for the launch request above.
        TangleDialogChrome(
            scrim = scrim,
            scrimColor = scrimColor,
            onClose = onClose,
            scrimTokens = scrimTokens,
            mode = mode,
            insets = insets,
            width = width,
            spacing = spacing,
            widthFraction = containerWidth,
            modifier = modifier,
            focusRequester = initialFocus,
            shape = shape,
            fullScreen = fullScreen,
            header = header,
            closeDelay = closeDelay,
            elevation = elevation,
            cornerRadius = cornerRadius,
            layout = layout,
            footer = footer,
            body = body,
        )
    }
}
