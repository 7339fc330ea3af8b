package com.velnoro.player.ui.components

/**
 * Resolves a link returned by an embedded provider page.
 *
 * Blank links, fragment links and non-web schemes are ignored; everything
 * else is opened outside the embed.
 */
internal object EmbeddedLinkResolver {
	/** Non-web schemes that are never real navigation targets. */
	private val nonWebSchemes = listOf("about:", "javascript:", "data:", "blob:")

	/** Loopback/localhost hosts. */
	private val loopbackHosts = setOf("localhost", "127.0.0.1", "[::1]", "::1")

	/** Provider embed hosts and their embed path prefixes. */
	private val embedHostPaths = listOf(
		"youtube.com" to "/embed",
		"youtube-nocookie.com" to "/embed",
		"w.soundcloud.com" to "/player",
		"open.spotify.com" to "/embed",
		"embed.tidal.com" to "/",
		"embed.music.apple.com" to "/",
		"bandcamp.com" to "/EmbeddedPlayer",
	)

	fun classifyLink(link: String?): EmbeddedPlayerLinkAction {
		// A null link becomes the empty string, so null and blank links both fall into the ignored
		// branch.
		val trimmed = link?.trim().orEmpty()
		return if (isIgnoredLink(trimmed)) {
			EmbeddedPlayerLinkAction.Ignore
		} else {
			EmbeddedPlayerLinkAction.OpenOutside
		}
	}

	private fun isIgnoredLink(link: String): Boolean {
		val lower = link.lowercase()
		// Lowercasing first makes the scheme check case-insensitive, so "JavaScript:" is caught
		// too.
		if (lower.isEmpty() || lower.startsWith("#")) return true
		// Only the scheme prefix is tested; hosts and paths play no part in this decision.
		return nonWebSchemes.any { lower.startsWith(it) }
	}
}

/** What to do with a link an embedded provider page opens. */
enum class EmbeddedPlayerLinkAction {
	Ignore,
	OpenOutside,
}
