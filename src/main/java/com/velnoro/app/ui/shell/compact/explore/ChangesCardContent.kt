/*
 * Pairs the text shown on a changes card with an activity flag.
 */
package com.velnoro.app.ui.shell.compact.explore

internal data class ChangesCardContent(val text: String, val activity: Boolean)
