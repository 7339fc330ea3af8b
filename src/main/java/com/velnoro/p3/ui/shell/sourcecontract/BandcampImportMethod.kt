/*
 * Holds one Bandcamp import option: its id, display text, and supported versus unsupported
 * capabilities.
 */
package com.velnoro.p3.ui.shell.sourcecontract

data class BandcampImportMethod(
    val id: String,
    val title: String,
    val description: String,
    val supported: List<SourceContractCapability>,
    val unsupported: List<SourceContractCapability>,
)
