package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A compact sheet sized to its content: [header] over [content], closed by a tap outside or a swipe down. */
@Composable
fun CompactBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    CompactSheetScaffold(onClose = onDismissRequest, modifier = modifier, header = header, body = { content() })
}
