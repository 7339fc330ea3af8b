package com.velnoro.app.ui.shell.gallery

/** How long a notification preview's title is in the gallery. */
internal enum class NotificationGalleryTitleLength { Short }
