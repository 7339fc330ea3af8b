/*
 * Builds the compact "You" screen: a collapsing-header page with a scrolling column of account
 * rows beneath it. A log-in button appears first when the user is not signed in, then one tappable
 * row for each CompactYouRow entry. Subtitles are fixed text for some rows and model text for
 * others, and rowIcon supplies each row's icon. A tap passes the row itself to onRowClick, so the
 * caller decides where it leads.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.player.ui.shell.compact.CompactCollapsingPage
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState

@Composable
internal fun CompactYouPage(
	model: CompactYouUiModel,
	backLabel: String,
	onBack: () -> Unit,
	onRowClick: (CompactYouRow) -> Unit,
	modifier: Modifier = Modifier,
	bottomInset: Dp = 0.dp,
	onLogin: () -> Unit = {},
) {
	// One state is shared by the page, the top bar and the large title, so the header collapse and
	// the title move together as the content scrolls.
	val scrollState = rememberCompactCollapsingHeaderState()
	CompactCollapsingPage(
		state = scrollState,
		header = {
			CompactPlatformTopBar(
				title = model.title,
				backTitle = backLabel,
				onBack = onBack,
				state = scrollState,
			)
		},
		content = {
			CompactPlatformLargeTitle(
				title = model.title,
				state = scrollState,
				subtitle = model.subtitle,
			)
		},
		modifier = modifier.fillMaxSize().testTag("compact-you"),
	) {
		// bottomInset is applied as padding inside the vertical scroll, so the last row can be
		// scrolled above whatever covers the bottom edge instead of being clipped.
		Column(
			modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = bottomInset),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// The button is shown only when signed out. onLogin defaults to a no-op, so callers
			// that omit it get a button that does nothing.
			if (!model.signedIn) {
				TangleButton(
					label = "Log in",
					onClick = onLogin,
					modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp).testTag("compact-you:log-in"),
					size = TangleButtonSize.Medium,
					appearance = TangleButtonAppearance.Filled,
					tone = TangleButtonTone.Brand,
					leadingIcon = null,
					trailingIcon = null,
				)
			}
			// Rows follow the enum's declaration order. The index only stops the first row from
			// drawing a divider: with five entries, rows 1 to 4 each draw one.
			CompactYouRow.entries.forEachIndexed { index, row ->
				CompactYouListRow(
					icon = rowIcon(row),
					title = row.title,
					subtitle = when (row) {
						CompactYouRow.Settings -> "Library, sources, privacy, database"
						CompactYouRow.Backup -> model.backupStatus
						CompactYouRow.HelpFeedback -> "Guides, report a problem"
						CompactYouRow.Support -> model.supportSubtitle
						CompactYouRow.About -> model.aboutSubtitle
					},
					showDivider = index > 0,
					onClick = { onRowClick(row) },
					modifier = Modifier.testTag(CompactYouRowKey.forRow(row)),
				)
			}
		}
	}
}

/**
 * Maps each row to its leading icon. Like the subtitle choice, it must cover every entry.
 */
private fun rowIcon(row: CompactYouRow): ImageVector = when (row) {
	CompactYouRow.Settings -> AppIcons.gear()
	CompactYouRow.Backup -> AppIcons.arrowCounterClockwise()
	CompactYouRow.HelpFeedback -> AppIcons.question()
	CompactYouRow.Support -> AppIcons.heart()
	CompactYouRow.About -> AppIcons.info()
}

@Composable
private fun CompactYouListRow(icon: ImageVector, title: String, subtitle: String, showDivider: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
	// The divider is applied before the click handling and inner padding. The 64dp minimum height
	// keeps rows the same height when the text is short.
	Row(
		modifier = modifier
			.fillMaxWidth()
			.heightIn(min = 64.dp)
			.then(if (showDivider) Modifier.drawBottomDivider() else Modifier)
			.tangleClickable(role = Role.Button, onClick = onClick)
			.padding(horizontal = 16.dp, vertical = 8.dp),
		horizontalArrangement = Arrangement.spacedBy(12.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// A 40dp rounded tile holds a centred 20dp icon. Its null description keeps the icon out
		// of the accessibility tree.
		Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(LibraryColors.tertiaryAccent), contentAlignment = Alignment.Center) {
			TangleIcon(icon = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = LibraryColors.brandNeutral)
		}
		// weight(1f) gives the text column only the width left after the tile and chevron. Long
		// titles or subtitles then end in an ellipsis on one line and do not push the chevron out.
		Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			TangleText(
				text = title,
				style = TangleDesignSystem.typography.title.copy(lineHeight = 24.sp),
				color = LibraryColors.brandNeutral,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
			TangleText(
				text = subtitle,
				style = TangleDesignSystem.typography.subtitle.copy(fontSize = 13.sp, lineHeight = 18.sp),
				color = LibraryColors.brandGreen,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
		}
		// The trailing chevron has a null description, like the leading icon.
		TangleIcon(icon = LibraryIcons.chevronRightIcon, contentDescription = null, modifier = Modifier.size(20.dp), tint = LibraryColors.brandBlueDark)
	}
}
