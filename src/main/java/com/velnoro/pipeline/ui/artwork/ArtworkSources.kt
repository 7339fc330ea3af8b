package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicCoverClient
import com.velnoro.p3.platform.url.UrlChecker
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Wraps [loader] so remote URLs resolve too.
 *
 * A [ImageItem.RemoteUrlItem] whose URL passes [UrlChecker] is fetched through
 * the [OpenSubsonicCoverClient]; everything else is routed to [loader]. An
 * allowed remote URL that yields no bytes fails with an [IllegalStateException].
 */
fun withFallback(loader: ArtworkLoader): ArtworkLoader =
    object : ArtworkLoader {
        override suspend fun load(item: ImageItem): ByteArray {
            // Only remote items carry a URL; file items skip straight to the wrapped loader.
            val grantedUrl = (item as? ImageItem.RemoteUrlItem)?.url
            // A remote URL that fails UrlChecker is not an error; it falls through to the wrapped
            // loader.
            if (grantedUrl != null && UrlChecker.isAllowed(grantedUrl)) {
                return fetchFromService(grantedUrl)
                    ?: error("No artwork for this address")
            }
            // Also reached when UrlChecker rejects the URL, so the wrapped loader must handle
            // remote items too.
            return loader.load(item)
        }
    }

/** Resolves a remote artwork URL to raw image bytes, or null when none. */
@OptIn(KoinInternalApi::class)
private suspend fun fetchFromService(url: String): ByteArray? =
    KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope
        ?.getOrNull<OpenSubsonicCoverClient>()
        ?.fetchCover(url)
