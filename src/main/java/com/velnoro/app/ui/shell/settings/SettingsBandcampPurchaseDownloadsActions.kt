/*
 * Bundles callbacks for folder picks, format toggles, auto-download device and move resolution.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsBandcampPurchaseDownloadsActions(
	val onFolderPicked: (String) -> Unit,
	val onFormatToggle: (String) -> Unit,
	val onAutoDownloadDevice: (String?) -> Unit,
	val onResolveMove: (Boolean?) -> Unit,
)
