package com.velnoro.p3.platform.opensubsonic

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType

/**
 * Music-server accounts: looking a server up, signing in (which stores the account on this device
 * and makes its source), and the account's settings. A Funkwhale pod's browser sign-in is not
 * rebuilt here (see OpenSubsonicSignInService): the pod asks for an access token instead.
 */
class OpenSubsonicRepository(
    private val client: OpenSubsonicClient,
    private val accounts: SignedInAccountsMonitor,
    private val sources: SourceRepository,
) {
    suspend fun connect(address: String): Either<OpenSubsonicConnectError, OpenSubsonicServer> = client.probe(address)

    /** The usernames of the accounts on [serverUrl] that are signed in here. */
    fun existingAccountsFor(serverUrl: String): List<String> =
        accounts.accounts.value.filter { it.serverUrl.trimEnd('/').equals(serverUrl.trimEnd('/'), ignoreCase = true) }.map { it.username }

    suspend fun verifyCredentials(server: OpenSubsonicServer, username: String, password: String): OpenSubsonicConnectError? =
        client.verify(server.url, username.trim(), password)

    suspend fun countTracks(source: Source.OpenSubsonic): Int? {
        val account = accounts.find(source.serverUrl, source.username) ?: return null
        return client.countTracks(account.serverUrl, account.username, account.password)
    }

    fun setOwnsLibrary(source: Source.OpenSubsonic, owns: Boolean) {
        accounts.find(source.serverUrl, source.username)?.let { accounts.save(it.copy(ownsLibrary = owns)) }
    }

    /** Signs the account out on this device; the sync service removes the source's data. */
    fun remove(source: Source.OpenSubsonic) {
        accounts.remove(source.serverUrl, source.username)
        MusicServerBrandRegistry.brands.value -= source.id
    }

    /**
     * Checks the password (and a Funkwhale access token, which must be the same user's), stores the
     * account and gives its source: [reconnect]'s, an existing one of the same server and
     * username, or a new one. A Bandcamp server is signed in to here only while the "my servers"
     * switch ([myServersEnabled]) is on; else its sign-in belongs to the Bandcamp page.
     */
    suspend fun signIn(
        server: OpenSubsonicServer,
        username: String,
        password: String,
        reconnect: Source.OpenSubsonic?,
        credentials: OpenSubsonicCredentials?,
        ownsLibrary: Boolean?,
        myServersEnabled: Boolean,
    ): Either<OpenSubsonicConnectError, OpenSubsonicSignInResult> {
        if (server.profile == OpenSubsonicProfile.Bandcamp && !myServersEnabled) return OpenSubsonicConnectError.MintedFromPassword.left()
        val name = username.trim()
        client.verify(server.url, name, password)?.let { return it.left() }
        if (credentials != null) {
            when (val owner = client.funkwhaleUsername(server.url, credentials.accessToken)) {
                is Either.Left -> return owner
                is Either.Right -> if (!owner.value.equals(name, ignoreCase = true)) return OpenSubsonicConnectError.InvalidToken.left()
            }
        }
        accounts.save(OpenSubsonicAccount(server.url, name, password, server.profile, ownsLibrary, credentials))
        val existing = reconnect ?: sources.getByTypeIncludingDisabled(SourceType.OpenSubsonic)
            .mapNotNull { it.source as? Source.OpenSubsonic }
            .firstOrNull { it.serverUrl.equals(server.url, ignoreCase = true) && it.username == name }
        val result = if (existing != null) {
            sources.upsert(existing).getOrNull() ?: error("Couldn't store the source of $name on ${server.url}")
            OpenSubsonicSignInResult.Updated(existing)
        } else {
            sources.upsert(Source.OpenSubsonic(0, server.url, name)).getOrNull() ?: error("Couldn't store the source of $name on ${server.url}")
            val created = sources.getByType(SourceType.OpenSubsonic).mapNotNull { it.source as? Source.OpenSubsonic }
                .last { it.serverUrl == server.url && it.username == name }
            OpenSubsonicSignInResult.Added(created)
        }
        val brand = (server.profile as? OpenSubsonicProfile.PersonalServer)?.serverType?.let(::fromName)
            ?: MusicServerBrand.FUNKWHALE.takeIf { server.profile == OpenSubsonicProfile.Funkwhale }
        if (brand != null) MusicServerBrandRegistry.brands.value += result.source.id to brand
        return result.right()
    }

    /** The browser sign-in is a stand-in that no pod offers here: the form asks for an access token. */
    suspend fun beginFunkwhaleSignIn(address: String): Either<FunkwhaleSignInError, FunkwhaleSignInSession> =
        FunkwhaleSignInError.TokenRequired.left()

    suspend fun completeFunkwhaleSignIn(session: FunkwhaleSignInSession, code: String, username: String): Either<FunkwhaleSignInError, OpenSubsonicCredentials> =
        FunkwhaleSignInError.Rejected.left()

    fun updateCredentials(source: Source.OpenSubsonic, credentials: OpenSubsonicCredentials) {
        accounts.find(source.serverUrl, source.username)?.let { accounts.save(it.copy(credentials = credentials)) }
    }
}
