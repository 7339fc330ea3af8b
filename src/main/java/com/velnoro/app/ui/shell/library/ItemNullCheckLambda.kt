/*
 * Suspending predicate that is true only for a null row key index.
 */
package com.velnoro.app.ui.shell.library

internal class ItemNullCheckLambda : suspend (RowKeyIndex?) -> Boolean {
    override suspend fun invoke(item: RowKeyIndex?): Boolean =
        item == null
}
