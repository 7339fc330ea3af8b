package com.velnoro.ui.shell.inspector

/**
 * State for editing the name of an identity item in the inspector.
 */
data class InspectorIdentityNameEditState(
    val isEditing: Boolean,
    val onCommit: (String) -> Unit,
    val onCancel: () -> Unit,
)
