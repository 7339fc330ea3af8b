/*
 * Wraps host.closeModal as a no-argument callback bound to this host.
 */
package com.velnoro.p3.ui.shell.host

import com.velnoro.mobile.ui.shell.host.ShellHostState
internal fun closePlayerRef(host: ShellHostState): () -> Unit = host::closeModal
