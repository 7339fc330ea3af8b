package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/*
 * [tangleClickable] under the names its other callers use, each with the parameters they pass.
 */

fun Modifier.pressable(role: Role? = null, onClick: () -> Unit): Modifier = tangleClickable(role = role, onClick = onClick)

fun Modifier.tappable(onClick: () -> Unit): Modifier = tangleClickable(onClick = onClick)

fun Modifier.appClickable(onClick: () -> Unit): Modifier = tangleClickable(onClick = onClick)

fun Modifier.designClickable(onClick: () -> Unit): Modifier = tangleClickable(onClick = onClick)

fun Modifier.designSystemClickable(role: Role? = null, onClick: () -> Unit): Modifier =
    tangleClickable(role = role, onClick = onClick)

fun Modifier.clickable(onClick: () -> Unit): Modifier = tangleClickable(onClick = onClick)

/** Callers name the callback [onClick] or [action]. */
fun Modifier.tangleClick(role: Role? = null, onClick: (() -> Unit)? = null, action: (() -> Unit)? = null): Modifier =
    tangleClickable(role = role) { (onClick ?: action)?.invoke() }

/** A clickable that also names what it does for accessibility services. */
fun Modifier.tangleClickableWithDescription(contentDescription: String, onClick: () -> Unit): Modifier =
    semantics { this.contentDescription = contentDescription }.tangleClickable(role = Role.Button, onClick = onClick)

/** The hand pointer over clickable content. */
fun Modifier.handCursor(): Modifier = pointerHoverIcon(PointerIcon.Hand)

/** The smallest hit target of compact chrome, under the names its callers use. */
val MinSize: Dp get() = MinCompactHitTargetSize
@get:JvmName("getMinSizeLowerCamel") val minSize: Dp get() = MinCompactHitTargetSize
val CompactHitAreaMinSize: Dp get() = MinCompactHitTargetSize
