package com.velnoro.p3.platform.opensubsonic

/**
 * Fetches cover art by address; a Subsonic address on the server of a signed-in account is signed
 * for that account first, as the server asks.
 */
class OpenSubsonicCoverClient(
    private val client: OpenSubsonicClient,
    private val accounts: SignedInAccountsMonitor,
) {
    suspend fun fetchCover(url: String): ByteArray? {
        val account = accounts.accounts.value.firstOrNull { url.startsWith(it.serverUrl.trimEnd('/') + "/rest/", ignoreCase = true) }
        if (account == null || "t=" in url.substringAfter('?', "")) return client.fetch(url)
        val method = url.substringAfter("/rest/").substringBefore('?').removeSuffix(".view")
        val params = url.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            .filterKeys { it !in setOf("u", "p", "t", "s", "v", "c", "f") }
        return client.fetch(client.signedUrl(account.serverUrl, account.username, account.password, method, params))
    }
}
