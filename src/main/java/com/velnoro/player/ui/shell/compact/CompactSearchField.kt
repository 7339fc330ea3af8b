package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** A compact page's search field in its platform's style: the glass, the query (or [placeholder]) and a clear button. */
@Composable
fun CompactSearchField(
    query: String,
    placeholder: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    testTag: String? = null,
    clearTestTag: String? = null,
) {
    val style = CompactSearchFieldStyle.forPlatform(LocalCompactPlatform.current)
    val textStyle = TextStyle(color = DesignColors.Text.Neutral.primary, fontSize = style.fontSizeSp.sp, lineHeight = style.lineHeightSp.sp)
    Row(
        modifier.height(style.height).clip(style.shape).background(style.fill).padding(horizontal = style.sidePadding),
        horizontalArrangement = Arrangement.spacedBy(style.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(AppIcons.magnifyingGlass(), null, tint = DesignColors.Text.Neutral.secondary)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (query.isEmpty()) TangleText(placeholder, style = textStyle, color = DesignColors.Text.Neutral.secondary, maxLines = 1)
            BasicTextField(
                query, onQueryChange,
                Modifier.then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                    .then(testTag?.let { Modifier.testTag(it) } ?: Modifier),
                textStyle = textStyle, singleLine = true, cursorBrush = SolidColor(DesignColors.Text.Neutral.primary),
            )
        }
        if (query.isNotEmpty()) {
            TangleIcon(
                AppIcons.close(), "Clear",
                Modifier.tangleClickable(onClick = { onQueryChange("") }).then(clearTestTag?.let { Modifier.testTag(it) } ?: Modifier),
                tint = DesignColors.Text.Neutral.secondary,
            )
        }
    }
}
