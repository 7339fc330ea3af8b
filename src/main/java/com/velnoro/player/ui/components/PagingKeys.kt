package com.velnoro.player.ui.components

/**
 * Stable keys for lazy paging lists.
 *
 * The rendered count may include placeholder slots before the loaded rows, while
 * [loadedKeys] only holds keys of loaded ones. Slots without a loaded key get
 * `"placeholder_<index>"`.
 */
class PagingKeys(
    private val placeholdersBefore: Int,
    private val loadedKeys: List<String>,
) {
    /**
     * With 2 placeholders before, index 0 gives "placeholder_0" and index 2 gives loadedKeys[0].
     * Indices past the loaded keys also get placeholders.
     */
    fun getKeyAt(index: Int): String =
        loadedKeys.getOrNull(index - placeholdersBefore) ?: "placeholder_$index"

    companion object
}
