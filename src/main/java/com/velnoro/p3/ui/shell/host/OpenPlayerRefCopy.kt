/*
 * Returns the same bound openModal callback as openPlayerRef, under another name.
 */
package com.velnoro.p3.ui.shell.host

import com.velnoro.mobile.ui.shell.host.ShellHostState
internal fun openPlayerRefCopy(host: ShellHostState): () -> Unit = host::openModal
