package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection

/** A bottom sheet of [options] under [title] that picks one and closes; the compact shell's dropdown. */
@Composable
internal fun CompactPickerSheet(
    title: String,
    options: List<CompactPickerOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    CompactSheetScaffold(onClose = onDismiss) {
        TanglePopoverSection(title = title) {
            options.forEachIndexed { index, option ->
                TanglePopoverMenuItem(
                    label = option.label,
                    onClick = { onSelect(index); onDismiss() },
                    icon = option.icon,
                    selected = index == selectedIndex,
                )
            }
        }
    }
}
