/*
 * Immutable value pairing a nullable group id with a required row id.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Immutable

@Immutable
internal data class AdvancedRowTarget(val groupId: String?, val rowId: String)
