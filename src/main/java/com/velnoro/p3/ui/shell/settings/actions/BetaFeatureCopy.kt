/*
 * Holds a beta feature's title and description text.
 */
package com.velnoro.p3.ui.shell.settings.actions

data class BetaFeatureCopy(val title: String, val description: String)
