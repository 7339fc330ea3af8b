package com.velnoro.p3.data.room.migration

/** Whether the library database can be read yet: Migrating until its schema is up to date. */
enum class ReadMode {
    Migrating,
    Current,
}
