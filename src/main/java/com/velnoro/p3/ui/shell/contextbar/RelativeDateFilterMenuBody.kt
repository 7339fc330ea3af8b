/*
 * Renders a relative-date filter editor: a "Last" label, a numeric amount field and a unit button
 * that opens a popup for choosing the unit. The incoming value string is parsed into an amount and
 * a unit, held in two local states that are re-created whenever value or operator change. Amount
 * edits rebuild the value with buildRelativeDateValue and report it through onValueChange. The
 * unit button reports its window position and size as an anchor. The popup shows only when the
 * caller both marks it open and passes that anchor back, so the caller owns open state and anchor.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.app.ui.shell.contextbar.ContextPopoverAnchor
import com.velnoro.app.ui.shell.contextbar.ContextPopoverPositioner
import com.velnoro.app.ui.shell.contextbar.R
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake3
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The value a relative date stands for, "<amount>:<unit>"; empty without an amount. */
private fun buildRelativeDateValue(amount: String, unit: RelativeDateUnit): String =
    if (amount.isBlank()) "" else "$amount:${unit.name}"

/**
 * The parent must feed what it receives through onOpenChange and onAnchorChange back into isOpen
 * and anchor, otherwise the popup never appears.
 */
@Composable
internal fun RelativeDateFilterMenuBody(
    value: String,
    operator: FilterOperator,
    focusRequester: FocusRequester,
    isOpen: Boolean,
    anchor: ContextPopoverAnchor?,
    onOpenChange: (Boolean) -> Unit,
    onAnchorChange: (ContextPopoverAnchor) -> Unit,
    onValueChange: (String) -> Unit,
) {
    val density = LocalDensity.current
    // Splits on the first colon only, so "5:Day:x" gives unit name "Day:x", which fails valueOf
    // and falls back to Week. Only digits are kept, capped at three: "12a345:Month" gives amount
    // "123". An empty value gives amount "" and unit Week.
    val parsed = remember(value, operator) {
        // The value is stored as "<amount>:<unit>"
        val parts = value.split(":", limit = 2)
        val amount = parts.getOrNull(0).orEmpty().filter(Char::isDigit).take(3)
        // runCatching absorbs the exception valueOf throws for unknown names; the match is
        // case-sensitive.
        val unit = parts.getOrNull(1)?.let { unitName ->
            runCatching { RelativeDateUnit.valueOf(unitName) }.getOrNull()
        } ?: RelativeDateUnit.Week
        amount to unit
    }
    // Keyed on value and operator, so when the caller passes an emitted value back, both states
    // reset from the parse. Clearing the amount emits "", which parses back to unit Week.
    val textState = remember(value, operator) { mutableStateOf(parsed.first) }
    val unitState = remember(value, operator) { mutableStateOf(parsed.second) }
    
    Row(
        modifier = Modifier.fillMaxWidth().padding(TangleDesignSystem.spacing.space8),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = "Last",
            textStyle = TangleDesignSystem.typography.labelStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        TangleInputText(
            value = textState.value,
            onValueChange = { nextText ->
                val sanitized = nextText.filter(Char::isDigit).take(3)
                textState.value = sanitized
                onValueChange(buildRelativeDateValue(sanitized, unitState.value))
            },
            onClear = {
                textState.value = ""
                onValueChange(buildRelativeDateValue("", unitState.value))
            },
            placeholder = "1",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier.widthIn(min = 72.dp).weight(1f),
            focusRequester = focusRequester,
            accessibleLabel = "Relative date amount",
            isError = false,
            transform = { input -> digitsOnlyTake3(input) },
        )
        TangleButton(
            label = with(ContextBarFilterForms) { unitState.value.pluralUnitName() },
            onClick = { onOpenChange(true) },
            modifier = Modifier.onGloballyPositioned { coordinates -> onAnchorChange(ContextPopoverAnchor(coordinates.positionInWindow().let { IntOffset(it.x.toInt(), it.y.toInt()) }, coordinates.size)) },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            trailingIcon = AppIcons.caretDown,
            leadingIcon = null,
        )
    }

    val currentAnchor = anchor
    // Both conditions are needed, because the positioner cannot be built without an anchor.
    if (isOpen && currentAnchor != null) {
        Popup(
            popupPositionProvider = remember(currentAnchor, density) {
                ContextPopoverPositioner(
                    anchor = currentAnchor,
                    verticalOffset = 0,
                )
            },
            onDismissRequest = { onOpenChange(false) },
            properties = PopupProperties(
                focusable = true,
                dismissOnClickOutside = true,
            ),
        ) {
            // Receives the same state holders as the row plus the caller's callbacks, so the menu
            // and the row share one amount and unit.
            R.relativeDateUnitMenu(
                unitState = unitState,
                textState = textState,
                onRangeChange = onValueChange,
                setExpanded = onOpenChange,
            )
        }
    }
}
