package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceIdChange

/**
 * Encodes [key] as a tagged string joined by U+001F, replacing local ids with labels from [source].
 * [resolveId] turns the result back into a key.
 */
public suspend fun resolveLabel(source: SyncKeyResolver, key: String): String? {
    // A linked-list key with no label falls through to the source-ref parsing below.
    SidebarScopeResolver.parseLinkedListKey(key)?.let { syncId ->
        source.fetchLabel(syncId)?.let { return joinSegments("G", it) }
    }
    val sourceRef = parseSourceRef(key)
        ?: return joinSegments("I", key)
    // Example: source-child:tag:remote:7:abc with label Foo encodes as L, source-child:tag:,
    // remote, Foo, abc.
    return source.lookupLabel(sourceRef.sourceId)?.let { name ->
        joinSegments("L", sourceRef.prefix, sourceRef.sourceType, name, sourceRef.idAtSource)
    } ?: joinSegments("I", key)
}

/**
 * Re-encodes key with newIdAtSource, returning null unless key decodes to a source-child id whose
 * source and old id match ref.
 */
public suspend fun resolveMatchingLabel(
    source: SyncKeyResolver,
    key: String,
    ref: SourceIdChange,
): String? {
    val id = resolveId(source, key) ?: return null
    val sourceRef = parseSourceRef(id) ?: return null
    if (sourceRef.sourceId != ref.sourceId || sourceRef.idAtSource != ref.oldIdAtSource) return null
    return resolveLabel(source, "${sourceRef.prefix}${sourceRef.sourceType}:${sourceRef.sourceId}:${ref.newIdAtSource}")
}

/**
 * Decodes a string produced by [resolveLabel] back into a key; other non-blank strings are returned as they are.
 */
public suspend fun resolveId(source: SyncKeyResolver, key: String): String? {
    val parts = key.split('\u001f')
    return when (parts.firstOrNull()) {
        "G" -> source.fetchId(parts.getOrNull(1) ?: return null)?.let(SidebarScopeResolver::toLinkedListKey)
        "L" -> {
            // Needs exactly tag, prefix, source type, label and idAtSource.
            if (parts.size != 5) return null
            val sourceId = source.lookupId(parts[3]) ?: return null
            "${parts[1]}${parts[2]}:$sourceId:${parts[4]}"
        }
        "I" -> parts.getOrNull(1)
        else -> key.takeIf(String::isNotBlank)
    }
}

private fun joinSegments(vararg segments: String): String = segments.joinToString("\u001f")

private fun parseSourceRef(key: String): SourceChildListId? {
    val prefixes = listOf("source-child:playlist:", "source-child:tag:")
    val prefix = prefixes.firstOrNull(key::startsWith)
        ?: return null
    val suffix = key.removePrefix(prefix)
    val firstColon = suffix.indexOf(':')
    // The source type must be non-empty; idAtSource may itself contain colons, since only the
    // first two are located.
    if (firstColon <= 0) return null
    val secondColon = suffix.indexOf(':', startIndex = firstColon + 1)
    if (secondColon <= firstColon) return null
    // A non-numeric source id rejects the key, so resolveLabel tags it I.
    val sourceId = suffix.substring(firstColon + 1, secondColon).toLongOrNull() ?: return null
    return SourceChildListId(
        prefix = prefix,
        sourceType = suffix.substring(0, firstColon),
        sourceId = sourceId,
        idAtSource = suffix.substring(secondColon + 1),
    )
}
