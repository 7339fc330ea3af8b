/*
 * Part of the stand-in server (see AppServerStub): the developer options' mock platforms. Spotify's
 * and SoundCloud's fake data is what this server answers for them; POST /mock/change-playlists turns
 * every playlist's order over (a change on the platform for the next sync to find),
 * /mock/stress-library gives the QA Tester account a library of 10,000 tracks in one playlist, and
 * /mock/reset goes back to the data file the server started with. The QA Tester account (token
 * "qa-tester") is known to both services, so a mock connect needs no browser.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class MockPlatformEndpoints(private val accounts: ServiceAccounts, private val reload: () -> Unit) : HttpHandler {
    private val services = listOf("spotify", "soundcloud")

    init {
        addTester()
    }

    private fun addTester() = services.forEach { accounts.add(it, TESTER_TOKEN, "QA Tester") }

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.reply(405)
        when (exchange.requestURI.path.removePrefix("/mock/")) {
            "change-playlists" -> exchange.reply(200, "${accounts.reversePlaylists()} playlists changed")
            "stress-library" -> {
                services.forEach { service ->
                    val tracks = (1..10_000).map { ServiceTrack("$service-stress-$it", "Stress track $it", "Stress artist ${it % 100}") }
                    tracks.forEach { accounts.addTrack(service, it) }
                    accounts.addPlaylist(service, TESTER_TOKEN, ServicePlaylist("$service-stress", "Stress library", tracks.map { it.id }))
                }
                exchange.reply(200, "10,000 tracks")
            }
            "reset" -> {
                accounts.clear()
                reload()
                addTester()
                exchange.reply(200, "as the data file has it")
            }
            else -> exchange.reply(404)
        }
    }

    companion object {
        const val TESTER_TOKEN = "qa-tester"
    }
}
