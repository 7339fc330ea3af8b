package com.velnoro.app.ui.screens.sources

// The Sources pages' view models under the names their other callers use; AppFactories builds
// each of these names with the class it stands for.
typealias LiveSyncSourceViewModel = FilesSourceViewModel
typealias FileSourcesViewModel = FilesSourceViewModel
typealias LocalFilesSourceViewModel = FilesSourceViewModel
typealias LocalFileSourceViewModel = FilesSourceViewModel
typealias DiscogsSourceViewModel = com.velnoro.p3.ui.screens.sources.SourcesViewModel
typealias SourcesViewModel6 = com.velnoro.p3.ui.screens.sources.SourcesViewModel
typealias SoundCloudSourceViewModel = SoundcloudSourceViewModel
typealias HubSourceViewModel = SpotifyCsvSourceViewModel
typealias RekordboxSourceViewModel = com.velnoro.p3.ui.screens.sources.DialogController
typealias RekordboxViewModel = com.velnoro.p3.ui.screens.sources.DialogController
typealias SourcesViewModel8 = com.velnoro.p3.ui.screens.sources.DialogController
