package com.velnoro.p3.ui.shell.host

/**
 * Binds to this host instance, so the lambda keeps calling it even if a different host is passed
 * later.
 */
internal fun openPlayerRef(host: ShellHostState): () -> Unit = host::openPlayer
