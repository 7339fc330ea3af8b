package com.velnoro.p3.ui.shell.host

/**
 * Bound reference to closePlayer on this host instance.
 */
internal fun closePlayerRef(host: ShellHostState): () -> Unit = host::closePlayer
