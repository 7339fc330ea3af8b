/*
 * Builds Compose click modifiers that differ mainly in where their visual press indication comes
 * from. Each wraps clickable or combinedClickable inside composed, so state such as a remembered
 * MutableInteractionSource lives in the composition of the element using it. The tangle variants
 * read ShellChromeLocals while composing: under Compact chrome they pass an indication from a
 * composition local, otherwise null, so clicks still fire without visual feedback. The
 * InteractionModifiers object forwards to the extension functions with the receiver as an explicit
 * argument.
 */
package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

/** Click handling with a remembered interaction source and no indication. */
public fun Modifier.clickableNoIndication(onClick: () -> Unit): Modifier =
    composed {
        // Remembered inside composed, so each element using this modifier gets its own source that
        // survives recomposition.
        val interactionSource = remember { MutableInteractionSource() }
        this.clickable(
            interactionSource = interactionSource,
            indication = null,
        ) { onClick() }
    }

/** Same as [clickableNoIndication] but reuses the caller's [MutableInteractionSource]. */
public fun Modifier.clickableNoIndication(
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier =
    composed {
        // The caller owns this source, so it can collect press and focus interactions from it, for
        // example to drive its own pressed styling.
        this.clickable(
            interactionSource = interactionSource,
            indication = null,
        ) { onClick() }
    }

/**
 * Clickable whose indication depends on the ambient [ShellChrome]:
 * - Compact: delegates to `androidx.compose.foundation.LocalIndication.current`.
 * - Otherwise: no indication.
 */
public fun Modifier.tangleClickable(
    enabled: Boolean = true,
    role: Role? = null,
    label: String? = null,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit,
): Modifier =
    composed {
        // A caller-supplied source wins; otherwise a remembered one is created for this element.
        val src = interactionSource ?: remember { MutableInteractionSource() }
        // Chosen on every composition, so a change in the ambient chrome switches the feedback:
        // Compact gives the theme's indication, and any other chrome gives null.
        val indication =
            if (ShellChromeLocals.current == ShellChrome.Compact) {
                androidx.compose.foundation.LocalIndication.current
            } else {
                null
            }
        // Enabled, role and label pass straight through; with enabled false the click is ignored.
        clickable(
            interactionSource = src,
            indication = indication,
            enabled = enabled,
            role = role,
            onClickLabel = label,
            onClick = onClick,
        )
    }

/**
 * Combined-clickable variant ([onLongClick] / [onDoubleClick]) using the
 * shell-aware [tangleClickable] indication rules.
 */
public fun Modifier.tangleCombinedClickable(
    enabled: Boolean = true,
    role: Role? = null,
    label: String? = null,
    longClickLabel: String? = null,
    interactionSource: MutableInteractionSource? = null,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    hapticFeedbackEnabled: Boolean = true,
    onClick: () -> Unit,
): Modifier =
    composed {
        // Same source fallback as in tangleClickable.
        val src = interactionSource ?: remember { MutableInteractionSource() }
        val indication =
            if (ShellChromeLocals.current == ShellChrome.Compact) {
                androidx.compose.foundation.LocalIndication.current
            } else {
                null
            }
        // A null onLongClick or onDoubleClick leaves that gesture unhandled, so only the plain
        // click fires.
        combinedClickable(
            interactionSource = src,
            indication = indication,
            enabled = enabled,
            role = role,
            onClickLabel = label,
            onLongClickLabel = longClickLabel,
            onLongClick = onLongClick,
            onDoubleClick = onDoubleClick,
            hapticFeedbackEnabled = hapticFeedbackEnabled,
            onClick = onClick,
        )
    }

/**
 * Icon variant of [tangleClickable] with an optional [onLongClick].
 * Compact: indication from this package's [LocalIndication]. Otherwise: no indication.
 */
public fun Modifier.tangleIconClickable(
    enabled: Boolean = true,
    role: Role? = Role.Button,
    label: String? = null,
    interactionSource: MutableInteractionSource? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier =
    composed {
        val src = interactionSource ?: remember { MutableInteractionSource() }
        // Unlike the other variants, Compact chrome reads this package's LocalIndication, which
        // defaults to null, so no indication appears unless an ancestor provides one.
        val indication =
            if (ShellChromeLocals.current == ShellChrome.Compact) {
                LocalIndication.current
            } else {
                null
            }
        // Role defaults to Button; no double-click handler is passed.
        combinedClickable(
            interactionSource = src,
            indication = indication,
            enabled = enabled,
            role = role,
            onClickLabel = label,
            onLongClick = onLongClick,
            onClick = onClick,
        )
    }

/**
 * The modifiers above as calls that take the modifier to extend as their first argument, for
 * callers that reach them through the object.
 */
public object InteractionModifiers {
    /**
     * Forwards to the remembered-source overload.
     */
    public fun clickableNoIndication(modifier: Modifier, onClick: () -> Unit): Modifier =
        modifier.clickableNoIndication(onClick)

    /**
     * A distinct name is needed because this takes the caller's own source.
     */
    public fun clickableNoIndicationWithSource(
        modifier: Modifier,
        interactionSource: MutableInteractionSource,
        onClick: () -> Unit,
    ): Modifier = modifier.clickableNoIndication(interactionSource, onClick)

    /**
     * Defaults match the extension function's, so omitted arguments behave the same.
     */
    public fun tangleClickable(
        modifier: Modifier,
        enabled: Boolean = true,
        role: Role? = null,
        label: String? = null,
        interactionSource: MutableInteractionSource? = null,
        onClick: () -> Unit,
    ): Modifier = modifier.tangleClickable(enabled, role, label, interactionSource, onClick)
}
