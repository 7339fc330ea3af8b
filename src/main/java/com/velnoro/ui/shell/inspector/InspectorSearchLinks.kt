/*
 * Builds search-link lists from raw strings and draws them as a wrapping, comma-separated row.
 * Each link, when clicked or activated through accessibility, passes its query to its onSearch
 * callback. The extension functions trim the strings, drop blank ones and remove duplicates before
 * InspectorSearchLinks lays the links out. InspectorSearchLinkText draws each link and underlines
 * it while it is hovered or focused.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable

/**
 * Trimming runs before distinct, so " a" and "a " collapse into one link. Order follows first
 * occurrence, e.g. [" a", "", "a ", "b"] gives links for "a" and "b", and an all-blank list gives
 * an empty list.
 */
fun List<String>.toSearchLinks(onSearch: (String) -> Unit): List<InspectorSearchLink> =
    asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .map { value -> InspectorSearchLink(text = value, query = value, onSearch = onSearch) }
        .toList()

/**
 * Null, empty and whitespace-only receivers all return null, which lets callers skip the link.
 */
fun String?.toSearchLink(onSearch: (String) -> Unit): InspectorSearchLink? {
    val value = this?.trim().orEmpty()
    return if (value.isEmpty()) null else InspectorSearchLink(text = value, query = value, onSearch = onSearch)
}

// The suffix is shown only on the last link; the query stays the bare value.
fun List<String>.toSearchLinksWithSuffix(
    suffix: String?,
    onSearch: (String) -> Unit,
): List<InspectorSearchLink> {
    // Deduplicating before mapIndexed makes lastIndex point at the last distinct value, e.g. ["x",
    // "y", "y"] with suffix "2" gives texts "x" and "y (2)".
    val values = map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    return values.mapIndexed { index, value ->
        val text = if (index == values.lastIndex && suffix != null) "$value ($suffix)" else value
        InspectorSearchLink(text = text, query = value, onSearch = onSearch)
    }
}

@Composable
fun InspectorSearchLinks(
    links: List<InspectorSearchLink>,
    textStyle: TextStyle,
    textColor: Color,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
) {
    // FlowRow wraps whole Row children, so each comma separator stays on the same line as the link
    // before it.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
    ) {
        links.forEachIndexed { index, link ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                InspectorSearchLinkText(link = link, textStyle = textStyle, textColor = textColor)
                // The final link gets no separator, so a single link renders without any comma.
                if (index < links.lastIndex) {
                    TangleText(
                        text = ", ",
                        textStyle = textStyle,
                        color = textColor,
                    )
                }
            }
        }
    }
}

@Composable
private fun InspectorSearchLinkText(
    link: InspectorSearchLink,
    textStyle: TextStyle,
    textColor: Color,
) {
    // One interaction source is shared by hoverable and tangleClickable, and the hovered and
    // focused states collected from it drive the underline.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Keyed on link, so a changed link gets a fresh lambda; pointer clicks and the accessibility
    // click action both call this same lambda.
    val linkClick = remember(link) { { link.onSearch(link.query) } }
    TangleText(
        text = link.text,
        textStyle = textStyle.copy(
            textDecoration = if (hovered || focused) TextDecoration.Underline else TextDecoration.None,
        ),
        color = textColor,
        modifier = Modifier
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(
                interactionSource = interactionSource,
                onClick = linkClick,
            )
            .semantics {
                // searchLabel replaces the visible text as the content description and also labels
                // the custom click action, which returns true to report it handled the action.
                role = Role.Button
                contentDescription = link.searchLabel
                onClick(label = link.searchLabel) {
                    linkClick()
                    true
                }
            },
    )
}
