package com.velnoro.p3.platform.opensubsonic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The server software behind a music-server source, where it is one the program draws its own mark for. */
enum class MusicServerBrand { FUNKWHALE, NAVIDROME, AMPACHE }

/** The brand of a server type name as a server reports it ("navidrome", "Funkwhale"); null for any other. */
fun fromName(name: String?): MusicServerBrand? =
    MusicServerBrand.entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }

/** The brand of each music-server source, by source id, as the sources learn it from their servers. */
object MusicServerBrandRegistry {
    /** Replaced as a whole whenever a source's brand becomes known or the source goes away. */
    internal val brands = MutableStateFlow<Map<Long, MusicServerBrand>>(emptyMap())

    fun brandFor(sourceId: Long): MusicServerBrand? = brands.value[sourceId]

    fun brandsFlow(): Flow<Map<Long, MusicServerBrand>> = brands
}
