package com.velnoro.app.platform.webview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import java.util.Locale

/** Runs [block] only on Linux; returns the message of a [LinkageError] it throws, or null. */
internal fun runGuardedOnLinux(
    osName: String,
    block: () -> Unit,
): String? {
    // Locale.ROOT keeps the match stable under locales with unusual case rules.
    if (!osName.lowercase(Locale.ROOT).contains("linux")) return null
    return try {
        block()
        null
    } catch (error: LinkageError) {
        // Some LinkageErrors carry no message; the class name still gives a non-null reason, so
        // availability stays false.
        error.message ?: error.javaClass.simpleName
    }
}

/** Centered message shown when web views are unavailable (see [WebViewAvailability]). */
@Composable
internal fun WebViewUnavailableNotice(modifier: Modifier = Modifier) {
    Box(
        modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Web player unavailable: install libwebkit2gtk-4.1-0",
            modifier = Modifier.padding(16.dp),
            color = DesignColors.dark.primary.tone4,
        )
    }
}
