/*
 * Defines the shell's navigation destinations as a sealed set, and Settings is currently its only
 * singleton member.
 */
package com.velnoro.p3.ui.shell.workspace

sealed interface ShellDestination {
    data object Settings : ShellDestination
}
