package com.velnoro.p3.ui.designsystem.modifier

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable as modifiersTangleClickable

/** [com.velnoro.p3.ui.designsystem.modifiers.tangleClickable], for callers that import it from here. */
fun Modifier.tangleClickable(
    enabled: Boolean = true,
    role: Role? = null,
    label: String? = null,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit,
): Modifier = modifiersTangleClickable(enabled, role, label, interactionSource, onClick)
