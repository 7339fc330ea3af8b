/*
 * Builds a per-source dialog key, for example "abc" gives "combine-dialog:abc".
 */
package com.velnoro.app.ui.shell.dialogs

internal fun combineDialogId(sourceId: String) = "combine-dialog:$sourceId"
