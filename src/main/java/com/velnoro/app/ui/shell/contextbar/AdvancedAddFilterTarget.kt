/*
 * Immutable value holding a nullable group id, with data-class equality.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Immutable

@Immutable
internal data class AdvancedAddFilterTarget(val groupId: String?)
