package com.velnoro.p3.platform.features

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.logging.AppLogger
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The feature flags from the program's own server, at the base URL that the setting
 * [CloudLibraryApi.SERVER_URL_PROPERTY] names: `GET /v1/flags` answers an object of flag keys and
 * their values. A flag the server does not name, and every flag while no server is set, keeps
 * the default given here: the shipped features on, the developer's tools in a development run.
 * Creating it starts the first refresh; [refresh] asks again (on each window focus). A flag switched
 * in the developer options or Settings → Beta features ([setEnabled]) keeps that value over the server's.
 */
class RemoteFeatureFlags(
    scope: CoroutineScope,
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : FeatureFlags, DevOptionsStore {
    private val overrides = ConcurrentHashMap<String, Boolean>()
    private val defaults = ConcurrentHashMap<String, Boolean>()
    private val switches = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

    private fun flag(key: String, default: Boolean): MutableStateFlow<Boolean> =
        switches.getOrPut(key) { defaults[key] = default; MutableStateFlow(flags.value[key] ?: default) }

    override val flags = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    private val development = FeatureFlags.development

    override val advancedSettingsEnabled = flag("advanced_settings", development)
    override val syncAvailable = flag("sync_available", true)
    override val syncEnabled = flag("sync", true)
    override val browserSessionsEnabled = flag("browser_sessions", false)
    override val membershipEnabled = flag("membership", true)
    override val experimentalSourcesEnabled = flag("experimental_sources", development)
    override val debugMenuEnabled = flag("debug_menu", FeatureFlags.isDebug())
    override val spotifyEnabled = flag("spotify", true)
    override val tangleAccountEnabled = flag("tangle_account", true)
    override val inboxEnabled = flag("inbox", false)
    override val inboxFediverseEnabled = flag("inbox_fediverse", false)
    override val bandcampSubsonicCollectionEnabled = flag("bandcamp_subsonic_collection", false)
    override val contentCaptureEnabled = flag("content_capture", false)
    override val sharedPlaylistsEnabled = flag("shared_playlists", true)
    override val localPermalinkSkipParseEnabled = flag("local_permalink_skip_parse", false)
    override val youtubeBackgroundPlaybackEnabled = flag("youtube_background_playback", false)
    override val combineTrackMatchingEnabled = flag("combine_track_matching", true)
    override val ghostChangesEnabled = flag("ghost_changes", false)
    override val bandcampPurchaseDownloadsEnabled = flag("bandcamp_purchase_downloads", false)
    override val browserExtensionEnabled = flag("browser_extension", false)
    override val rekordboxLiveWriteEnabled = flag("rekordbox_live_write", false)
    override val liveSyncEverywhereEnabled = flag("live_sync_everywhere", false)
    override val multiDeviceHandoffEnabled = flag("multi_device_handoff", false)
    override val browserSessionImportEnabled = flag("browser_session_import", false)
    override val browserSessionRoamingEnabled = flag("browser_session_roaming", false)
    override val soundSimilarityEnabled = flag("sound_similarity", false)
    override val audioFingerprintsEnabled = flag("audio_fingerprints", false)
    override val storePurchaseDemoEnabled = flag("store_purchase_demo", development)
    override val labelStoreDemoEnabled = flag("label_store_demo", development)
    override val graphLabelFocus = flag("graph_label_focus", false)
    private val playbackEnabled = flag("playback", true)
    private val fullAccessEnabled = flag("full_access", true)
    private val fullAccessOptionEnabled = flag("full_access_option", true)
    private val purchaseDownloadsEnabled = flag("purchase_downloads", false)
    private val connectivityEnabled = flag("connectivity", true)

    init {
        flags.value = defaults.toMap()
        scope.launch {
            try {
                refresh()
            } catch (error: Exception) {
                AppLogger.instance().log("RemoteFeatureFlags", error) { "Failed to load the feature flags" }
            }
        }
    }

    override fun liveSyncPlatformEnabled(platform: String): StateFlow<Boolean> = flag("live_sync_$platform", false)
    override fun playbackEnabledFlow(): Flow<Boolean> = playbackEnabled
    override fun fullAccessEnabled(): StateFlow<Boolean> = fullAccessEnabled
    override fun fullAccessOptionEnabled(): StateFlow<Boolean> = fullAccessOptionEnabled
    override fun purchaseDownloadsEnabled(): StateFlow<Boolean> = purchaseDownloadsEnabled
    override fun isConnectivityEnabled(): Boolean = connectivityEnabled.value
    override fun signedInAccountsEnabled(): StateFlow<Boolean> = flag("signed_in_accounts", false)

    override suspend fun refresh() {
        val base = baseUrl()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return
        val request = HttpRequest.newBuilder(URI("$base/v1/flags")).timeout(Duration.ofSeconds(30)).GET().build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (response.statusCode() !in 200..299) throw IOException("The feature flags answered ${response.statusCode()}")
        val remote = Json.parseToJsonElement(response.body()).jsonObject
            .mapNotNull { (key, value) -> value.jsonPrimitive.booleanOrNull?.let { key to it } }
            .toMap()
        flags.value = defaults + remote + overrides
        switches.forEach { (key, switch) -> switch.value = overrides[key] ?: remote[key] ?: defaults.getValue(key) }
    }

    override fun setEnabled(flag: DevOptionsFlag, enabled: Boolean) = setEnabled(flag.key, enabled)

    fun setEnabled(key: String, enabled: Boolean) {
        overrides[key] = enabled
        flag(key, enabled).value = enabled
        flags.value += key to enabled
    }
}
