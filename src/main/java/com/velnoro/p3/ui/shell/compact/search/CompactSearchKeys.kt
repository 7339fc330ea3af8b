package com.velnoro.p3.ui.shell.compact.search

/**
 * Stable string keys for the compact search elements, all sharing one prefix and differing by
 * element kind.
 */
public object CompactSearchKeys {

    /** Key for the chip of the given [CompactSearchFilter]. */
    public fun chipKey(filter: CompactSearchFilter): String =
        "ui-shell:compact-search:chip:${filter.name}"

    /** Key for a result row. */
    public fun rowKey(key: String): String =
        "ui-shell:compact-search:row:$key"

    /** Key for the artwork of a result row. */
    public fun artworkKey(key: String): String =
        "ui-shell:compact-search:artwork:$key"

    /** Key for the playing indicator of a row. */
    public fun playingKey(key: String): String =
        "ui-shell:compact-search:playing:$key"

    /** Key for a row's sources control. */
    public fun sourcesKey(key: String): String =
        "ui-shell:compact-search:sources:$key"

    /** Key for a platform row in the sheet. */
    public fun sheetPlatformKey(id: String): String =
        "ui-shell:compact-search:sheet-platform:$id"

    /** Key for a library row. */
    public fun libraryRowKey(key: String): String =
        "ui-shell:compact-search:library-row:$key"

    /** Key for the artwork of a library row. */
    public fun libraryArtworkKey(key: String): String =
        "ui-shell:compact-search:library-artwork:$key"
}
