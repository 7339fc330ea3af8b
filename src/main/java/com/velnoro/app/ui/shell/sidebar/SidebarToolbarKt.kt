/*
 * Draws the sidebar's header row, which shows either a row of mode chips with a search button or
 * an inline search field, depending on the caller's `searching` flag. The caller owns both the
 * query and the searching state. The search button only calls onSearchFocus(true), and closing the
 * field clears the query through onSearchChange("") and then calls onSearchFocus(false). The
 * search field keeps its own focus, caret and selection state, and it passes text edits up through
 * onValueChange. Test tags are built from one optional `searchTag` by adding suffixes such as
 * ":search", ":search-input" and ":mode:<id>".
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.drawTextCaret
import com.velnoro.p3.ui.designsystem.components.rememberCaretVisible
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.designClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.app.ui.shell.contextbar.rememberSearchFieldState
import com.velnoro.app.ui.shell.library.libraryTextInputFocus

/**
 * Here searchLabel is the current query text, not a caption. The placeholder comes from the mode's
 * label in lower case, so a mode labelled "Artists" gives "Search artists".
 */
@Composable
internal fun SidebarToolbar(
  mode: SidebarMode,
  searchLabel: String,
  onModeChange: (SidebarMode) -> Unit,
  onSearchChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  searching: Boolean = false,
  onSearchFocus: (Boolean) -> Unit = {},
  searchTag: String? = null,
) {
  val spacing = TangleDesignSystem.spacing
  val borderColor = DesignColors.ContrastTheme.ContrastPrimary.tone4
  val hairline = TangleDesignSystem.strokes.hairline
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(42.dp)
      .drawBehind {
        // Bottom divider line
        val strokeWidth = hairline.toPx()
        // A stroke is drawn centred on its y, so moving up by half its width keeps the whole line
        // inside the row. At a height of 42px with a 1px stroke, y is 41.5 and the line covers 41
        // to 42.
        val y = size.height - strokeWidth / 2f
        drawLine(
          color = borderColor,
          start = Offset(0f, y),
          end = Offset(size.width, y),
          strokeWidth = strokeWidth,
        )
      }
      .padding(horizontal = spacing.space8, vertical = spacing.space6),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // While searching, the field takes the whole row and the mode chips and search button are not
    // composed at all.
    if (searching) {
      SidebarToolbarSearch(
        text = searchLabel,
        placeholder = "Search ${mode.label.lowercase()}",
        onValueChange = onSearchChange,
        onClear = { onSearchChange("") },
        onClose = {
          onSearchChange("")
          onSearchFocus(false)
        },
        modifier = Modifier.fillMaxWidth(),
        testTag = searchTag?.let { "$it:search-input" },
      )
    } else {
      // Weight 1f gives the chips all the leftover width, which pins the search button to the
      // right end of the row.
      SidebarToolbarModeSwitcher(
        mode = mode,
        onModeChange = onModeChange,
        modifier = Modifier.weight(1f),
        testTag = searchTag,
      )
      SidebarToolbarIconButton(
        icon = AppIcons.magnifyingGlass(),
        contentDescription = "Search sidebar",
        onClick = { onSearchFocus(true) },
        testTag = searchTag?.let { "$it:search" },
      )
    }
  }
}

@Composable
private fun SidebarToolbarModeSwitcher(
  mode: SidebarMode,
  onModeChange: (SidebarMode) -> Unit,
  modifier: Modifier = Modifier,
  testTag: String? = null,
) {
  val spacing = TangleDesignSystem.spacing
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(spacing.space4),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // There is one chip per SidebarMode entry, in declaration order. A chip is selected when it
    // equals the current mode, and its tag becomes "<tag>:mode:<id>" only when a tag was given.
    SidebarMode.entries.forEach { candidate ->
      SidebarToolbarMode(
        mode = candidate,
        selected = candidate == mode,
        onClick = { onModeChange(candidate) },
        testTag = testTag?.let { "$it:mode:${candidate.id}" },
      )
    }
  }
}

@Composable
private fun SidebarToolbarMode(
  mode: SidebarMode,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  testTag: String? = null,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val spacing = TangleDesignSystem.spacing
  val contrast = DesignColors.ContrastTheme.ContrastPrimary
  val foundation = DesignColors.ContrastTheme.ContrastPrimary
  // Selection takes precedence over hover, and a hovered selected chip gets a darker tone than an
  // idle one.
  val container = when {
    selected && hovered -> contrast.tone8
    selected -> contrast.tone7
    hovered -> contrast.tone2
    else -> Color.Transparent
  }
  val tint = when {
    selected -> foundation.tone9
    hovered -> foundation.tone10
    else -> foundation.tone10
  }
  Row(
    modifier = modifier
      .clip(RoundedCornerShape(TangleDesignSystem.radii.radius3))
      .background(container)
      .hoverable(interactionSource)
      .pointerHoverIcon(PointerIcon.Hand)
      .designClickable(onClick)
      .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
      .padding(spacing.space4),
    horizontalArrangement = Arrangement.spacedBy(spacing.space1),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    TangleIcon(
      icon = mode.icon,
      contentDescription = mode.label,
      modifier = Modifier.size(SizeTokens.IconSizes.size18),
      tint = tint,
    )
    // Only the selected chip shows its text label, and the others show just the icon. Chip widths
    // therefore change as the selection moves.
    if (selected) {
      Box(
        modifier = Modifier.padding(horizontal = spacing.space4),
        contentAlignment = Alignment.TopStart,
      ) {
        TangleText(
          text = mode.label,
          style = TangleDesignSystem.typography.uiLabel,
          color = DesignColors.ContrastTheme.ContrastPrimary.tone9,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

@Composable
private fun SidebarToolbarSearch(
  text: String,
  placeholder: String,
  onValueChange: (String) -> Unit,
  onClear: () -> Unit,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
  testTag: String? = null,
) {
  val focusRequester = remember { FocusRequester() }
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val spacing = TangleDesignSystem.spacing
  val contrast = DesignColors.ContrastTheme.ContrastPrimary
  val foundation = DesignColors.ContrastTheme.ContrastPrimary
  // Focus decides the border, the colours and whether the custom caret is drawn.
  var focused by remember { mutableStateOf(false) }
  // Records that the field has held focus at least once. Without it, a focus report that arrives
  // before the auto-focus could close a search that has only just opened.
  var editing by remember { mutableStateOf(false) }
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  // The field edits this local value, which carries the selection as well as the text, and the
  // caller hears only about text changes.
  var textFieldValue by rememberSearchFieldState(text)
  val caretVisible = rememberCaretVisible(focused)
  val textStyle: TextStyle = TangleDesignSystem.typography.uiLabel.copy(color = DesignColors.ContrastTheme.ContrastPrimary.tone9)
  // Keyed on Unit, this runs once when the field enters composition, so opening search puts the
  // caret straight into the field.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
  val background = if (focused || hovered) contrast.tone4 else contrast.tone3
  val tint = if (focused || hovered) foundation.tone10 else foundation.tone8
  val shape = RoundedCornerShape(TangleDesignSystem.radii.radius3)
  val strokeWidth = TangleDesignSystem.strokes.hairline

  Row(
    modifier = modifier
      .height(26.dp)
      .clip(shape = shape)
      .background(background)
      .then(
        if (focused) {
          // The border appears only while focused. Hovering changes just the background and icon
          // tint.
          Modifier.border(
            width = strokeWidth,
            color = DesignColors.ContrastTheme.ContrastSecondary.tone6,
            shape = shape,
          )
        } else {
          Modifier
        },
      )
      .hoverable(interactionSource)
      .padding(spacing.space4),
    horizontalArrangement = Arrangement.spacedBy(spacing.space1),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    TangleIcon(
      icon = AppIcons.magnifyingGlass(),
      contentDescription = null,
      modifier = Modifier.size(SizeTokens.IconSizes.size18),
      tint = tint,
    )
    Box(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
      // The placeholder sits in the same Box beneath the text field, and it shows only while the
      // caller's query is empty, not the local value.
      if (text.isEmpty()) {
        TangleText(
          text = placeholder,
          style = TangleDesignSystem.typography.uiLabel,
          color = DesignColors.ContrastTheme.ContrastPrimary.tone8,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      // Moving the caret or changing the selection updates the local value, but it does not call
      // onValueChange, because `changed` compares only the text.
      BasicTextField(
        value = textFieldValue,
        onValueChange = { next ->
          textFieldValue = next
          val changed = next.text != text
          if (changed) onValueChange(next.text)
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
          .drawTextCaret(focused, caretVisible, textLayoutResult, textFieldValue.selection)
          .libraryTextInputFocus()
          .onFocusChanged {
            // When the field loses focus after being focused, it closes only if the query is
            // empty. Blurring with "" ends search, while blurring with "abc" keeps the field open
            // with its text.
            focused = it.isFocused
            if (it.isFocused) {
              editing = true
            } else if (editing && text.isEmpty()) {
              // Leaving an empty search field closes the search
              onClose()
            }
          }
          .onPreviewKeyEvent {
            // Escape closes on key-down whether or not there is text. Returning true consumes the
            // event, and every other key is passed on by returning false.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
              onClose()
              true
            } else {
              false
            }
          }
          .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        onTextLayout = { textLayoutResult = it },
      )
    }
    // The clear icon appears only while the caller's query is non-empty.
    if (text.isNotEmpty()) {
      TangleIcon(
        icon = AppIcons.close(),
        contentDescription = "Clear sidebar search",
        modifier = Modifier
          .size(16.dp)
          .pointerHoverIcon(PointerIcon.Hand)
          .pointerInput(Unit) {
            detectTapGestures(onTap = {
              if (focused) {
                onClear()
                focusRequester.requestFocus()
              } else {
                onClear()
                onClose()
              }
            })
          },
        tint = tint,
      )
    }
  }
}

@Composable
private fun SidebarToolbarIconButton(
  icon: ImageVector,
  contentDescription: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  testTag: String? = null,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val primary = DesignColors.ContrastTheme.ContrastPrimary
  // A fixed 26dp square, the same height as the search field, with a rounded background that only
  // shows on hover.
  Box(
    modifier = modifier
      .size(26.dp)
      .clip(RoundedCornerShape(TangleDesignSystem.radii.radius3))
      .background(
        if (hovered) {
          DesignColors.ContrastTheme.ContrastPrimary.tone2
        } else {
          androidx.compose.ui.graphics.Color.Transparent
        },
      )
      .hoverable(interactionSource)
      .pointerHoverIcon(PointerIcon.Hand)
      .designClickable(onClick)
      .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
    contentAlignment = Alignment.Center,
  ) {
    TangleIcon(
      icon = icon,
      contentDescription = contentDescription,
      modifier = Modifier.size(SizeTokens.IconSizes.size18),
      tint = if (hovered) primary.tone10 else primary.tone10,
    )
  }
}
