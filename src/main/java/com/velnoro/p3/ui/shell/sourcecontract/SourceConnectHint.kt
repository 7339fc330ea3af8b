package com.velnoro.p3.ui.shell.sourcecontract

/**
 * The explanatory subtitle shown on a Connect button, derived from the Connect surface the source
 * actually uses.
 */
internal data class SourceConnectHint(val helperText: String?, val opensBrowser: Boolean)
