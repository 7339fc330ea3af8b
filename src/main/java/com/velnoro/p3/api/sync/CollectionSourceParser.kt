package com.velnoro.p3.api.sync

/**
 * Reads the source tags that the cloud library names its sources by: "source:<type>" or
 * "source:<type>:<id>", where the type is the SourceType's name.
 */
object CollectionSourceParser {
    /** One parsed tag: the source's type name and, when the tag has one, the source's id. */
    data class CollectionSource(val type: String, val id: Long? = null) {
        fun sourceId(): String = type
    }

    /** Throws IllegalArgumentException for a tag that is not of that form. */
    fun parse(raw: String): CollectionSource {
        require(raw.startsWith(PREFIX)) { "Not a source tag: $raw" }
        val parts = raw.removePrefix(PREFIX).split(':')
        val type = parts[0]
        require(type.isNotBlank() && parts.size <= 2) { "Not a source tag: $raw" }
        val id = parts.getOrNull(1)?.let { requireNotNull(it.toLongOrNull()) { "Not a source id: $raw" } }
        return CollectionSource(type, id)
    }

    /** The tag for a source of [type] with [id]. */
    fun format(type: String, id: Long?): String = if (id == null) "$PREFIX$type" else "$PREFIX$type:$id"

    private const val PREFIX = "source:"
}
