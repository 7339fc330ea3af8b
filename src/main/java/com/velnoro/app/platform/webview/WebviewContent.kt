package com.velnoro.app.platform.webview

import androidx.compose.runtime.Composable

/** The web view work the application runs beside its window: warming the embedded engine. */
object WebviewContent {
    @Composable
    fun Content() {
        prewarmEngine()
    }
}
