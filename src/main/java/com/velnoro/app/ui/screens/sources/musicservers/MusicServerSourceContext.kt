/*
 * Shared state for music server rows; the defaults mean no unreachable hosts and no account keys.
 */
package com.velnoro.app.ui.screens.sources.musicservers

data class MusicServerSourceContext(
    val unreachableHosts: Set<String> = emptySet(),
    val signedInAccounts: Set<String>? = null,
    val bandcampPurchasesViaSubsonic: Boolean = false,
)
