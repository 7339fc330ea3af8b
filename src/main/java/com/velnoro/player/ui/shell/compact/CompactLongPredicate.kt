package com.velnoro.player.ui.shell.compact

/**
 * Holds a replaceable predicate over item ids; [matches] is false while no [filter] is set.
 */
class CompactLongPredicate {
    /**
     * Volatile so a predicate set on one thread is seen by matches on another.
     */
    @Volatile var filter: ((Long) -> Boolean)? = null

    /**
     * Reads the field once, so a concurrent replacement cannot make the null check and the call
     * see different predicates.
     */
    fun matches(itemId: Long): Boolean = filter?.invoke(itemId) ?: false
}
