/*
 * Wraps LazyPagingItems.retry in a lambda for use as a callback.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.compose.LazyPagingItems

internal fun LazyPagingItems<*>.retryAction(): () -> Unit = { this.retry() }
