package com.velnoro.p3.domain.sync

/** Which sources the sync table lists: all of them, or only those that need the user. */
enum class TableFilter {
    All,
    NeedsAttention;

    companion object {
        fun default(): TableFilter = All
    }
}
