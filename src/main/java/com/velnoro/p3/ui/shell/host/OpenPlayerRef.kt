/*
 * Wraps host.openModal as a no-argument callback bound to this host.
 */
package com.velnoro.p3.ui.shell.host

import com.velnoro.mobile.ui.shell.host.ShellHostState
internal fun openPlayerRef(host: ShellHostState): () -> Unit = host::openModal
