/*
 * Turns the player HTML into a web view URL: the string returned by SpotifyAuthApi.hostHtml
 * becomes the base, and the video id is added as the v parameter.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.platform.spotify.api.SpotifyAuthApi
import io.github.kdroidfilter.webview.web.WebViewState
import io.github.kdroidfilter.webview.web.rememberWebViewState

@Composable
fun rememberYoutubePlayerWebViewState(html: String, videoId: String): WebViewState {
    var baseUrl by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(html) {
        val url = SpotifyAuthApi.hostHtml(html)
        // A blank result counts as no URL.
        baseUrl = url.ifBlank { null }
    }

    // With base "host/page" and id "abc" this gives "host/page?v=abc"; with no base yet, the web
    // view gets "".
    val url = baseUrl?.let { "$it?v=$videoId" } ?: ""

    return rememberWebViewState(url)
}
