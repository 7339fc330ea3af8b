package com.velnoro.p3.domain.capture

/** The words that captures show for where they came from and what they are. */
object CaptureStrings {
    /** A capture's provider as one key: lowercase, "unknown" when blank. */
    fun normalize(provider: String): String = provider.trim().lowercase().ifBlank { "unknown" }

    /** The provider is unknown: the capture is a text or link shared on its own. */
    fun isPlaceholder(contentType: String): Boolean = normalize(contentType) == "unknown"

    /** The key of the provider's icon; null for an unknown provider. */
    fun sourceKey(contentType: String): String? = normalize(contentType).takeUnless { it == "unknown" }

    /** The provider's name as shown ("instagram" gives "Instagram"). */
    fun label(raw: String): String = if (isPlaceholder(raw)) "Shared text" else CaptureLabelFormatter.format(raw)

    /** What a captured track came from, as its row shows it. */
    fun contentTypeLabel(contentType: String): String = "From ${label(contentType)}"
}

/** Where a capture's pictures are loaded from. */
object CaptureSources {
    object CaptureResolver {
        /** The page to send as the Referer when loading [image]; none for a picture without one or a local file. */
        fun referer(image: String, referer: String?): String? =
            referer?.takeIf { image.startsWith("http", ignoreCase = true) && it.startsWith("http", ignoreCase = true) }

        /** The address to load [image] from: a web address or a file; null when there is none. */
        fun sourceUrl(image: String?, referer: String?): String? = image?.trim()?.takeIf { it.isNotEmpty() }
    }
}
