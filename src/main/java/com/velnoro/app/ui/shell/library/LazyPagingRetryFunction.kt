/*
 * Same retry lambda wrapper as retryAction, under another name.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.compose.LazyPagingItems

internal fun LazyPagingItems<*>.withRetry(): () -> Unit = { this.retry() }
