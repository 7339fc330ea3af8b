package com.velnoro.tangle.platform

import arrow.core.Either
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.oauth.ServiceAuth
import com.velnoro.p3.platform.oauth.ServiceLibrary
import com.velnoro.p3.platform.oauth.ServiceLibraryReader
import com.velnoro.p3.platform.oauth.list
import com.velnoro.p3.platform.oauth.serviceLibrary
import com.velnoro.p3.platform.oauth.text
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

private const val BANDCAMP_COOKIE = "bandcamp_cookie"
private const val BANDCAMP_USERNAME = "bandcamp_username"

/**
 * Bandcamp's sign-in in the browser, whose session cookie the program keeps (ServiceAuth's
 * stand-in: the setting "bandcamp.token" stands for the cookie the browser returns). A cookie
 * kept from an earlier run signs in again.
 */
class BandcampWebSignIn(file: PreferenceFile) : ServiceAuth("bandcamp") {
    init {
        file[BANDCAMP_COOKIE]?.let(::signIn)
    }
}

/**
 * Bandcamp's web API ("bandcamp.api.url"): the public fan profiles, and the collection of the fan
 * the sign-in's cookie belongs to: its purchases and its wishlist, the lists that sync (those the
 * page chose, all while none is chosen).
 */
class BandcampApi(signIn: BandcampWebSignIn, private val preferences: PreferencesRepository) :
    ServiceApi(signIn, "https://bandcamp.com"), ServiceLibraryReader {

    /** The fan profile named [username]; fails when there is none. */
    suspend fun fanProfile(username: String): String =
        get("/api/fan/profile?username=${URLEncoder.encode(username, Charsets.UTF_8)}", public = true).text("username")
            ?: throw BandcampConnectException("No Bandcamp profile $username")

    /** The username of the fan the sign-in's cookie belongs to. */
    suspend fun signedInFan(): String =
        get("/api/fan/2/collection_summary").text("username") ?: throw BandcampConnectException("No fan signed in")

    override suspend fun readLibrary(): ServiceLibrary {
        val fan = URLEncoder.encode(signedInFan(), Charsets.UTF_8)
        val chosen = preferences.bandcampSyncLists().selectedIds
        val lists = listOf(
            Triple(PlatformListKinds.BandcampPurchased, "Purchases", "collection_items"),
            Triple(PlatformListKinds.BandcampFan, "Wishlist", "wishlist_items"),
        ).filter { chosen.isEmpty() || it.first in chosen }
        val read = lists.map { (kind, name, path) ->
            serviceLibrary(kind, listOf(Triple(kind, name, get("/api/fancollection/1/$path?fan=$fan").list("items").map { item ->
                SourceLibraryWriter.Item(
                    idAtSource = item.text("id").orEmpty(),
                    title = item.text("title").orEmpty(),
                    artists = listOfNotNull(item.text("artist")),
                )
            })))
        }
        return ServiceLibrary(read.flatMap { it.items }.distinctBy { it.idAtSource }, read.flatMap { it.lists })
    }
}

/** The Bandcamp fan profile the user connected by its username (a public profile: no sign-in). */
class PlatformInfo(private val api: BandcampApi, private val file: PreferenceFile) {
    fun username(): String? = file[BANDCAMP_USERNAME]

    /** The profile named [username], as Bandcamp spells it. */
    suspend fun lookupUser(username: String): Either<BandcampProfileConnectError, String> = try {
        Either.Right(api.fanProfile(username))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Either.Left(BandcampProfileConnectError.UserNotFound)
    }

    /** Connects the profile named [username]; null when it did, else why not. */
    suspend fun connect(username: String): BandcampProfileConnectError? =
        lookupUser(username).fold({ it }, { file[BANDCAMP_USERNAME] = it; null })

    /** Forgets the profile and the sign-in's cookie (the next connect signs in again). */
    fun clear() {
        file[BANDCAMP_USERNAME] = null
        file[BANDCAMP_COOKIE] = null
    }
}

/**
 * Connecting the Bandcamp account: through the browser sign-in's cookie (the fan it signs in as
 * must be the connected profile's; its collection then syncs), or by the full-access sign-in's
 * username and password.
 */
class NetworkStatus(
    private val api: BandcampApi,
    private val signIn: BandcampWebSignIn,
    private val profile: PlatformInfo,
    private val fullAccess: DevicePlatform,
    private val file: PreferenceFile,
) {
    data class ConnectResult(
        val connected: Boolean,
        val fullAccessError: BandcampFullAccessConnectError? = null,
        val profileError: BandcampProfileConnectError? = null,
    )

    /** The cookie of Bandcamp's sign-in in the browser, or null when it didn't sign in. */
    suspend fun signInCookie(): String? {
        signIn.connect()
        return signIn.token
    }

    suspend fun connect(cookieHeader: String?, subsonicUser: String?, subsonicPassword: String?): ConnectResult {
        val fullAccessError = if (!subsonicUser.isNullOrBlank() && !subsonicPassword.isNullOrBlank()) {
            fullAccess.connect(subsonicUser, subsonicPassword).leftOrNull()
        } else null
        if (cookieHeader.isNullOrBlank()) return ConnectResult(fullAccessError == null, fullAccessError)
        signIn.signIn(cookieHeader)
        val fan = try {
            api.signedInFan()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val connectedProfile = profile.username()
        val profileError = when {
            fan == null -> BandcampProfileConnectError.UserNotFound
            connectedProfile != null && !connectedProfile.equals(fan, ignoreCase = true) -> BandcampProfileConnectError.NotYourAccount
            else -> null
        }
        if (profileError != null) {
            signIn.signOut()
            return ConnectResult(false, fullAccessError, profileError)
        }
        file[BANDCAMP_USERNAME] = fan
        file[BANDCAMP_COOKIE] = cookieHeader
        return ConnectResult(true, fullAccessError)
    }
}
