package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.AppIcons

/** What the sidebar lists under its toolbar: everything, the lists, the file sources or the filters. */
enum class SidebarMode(val id: String, val label: String) {
    All("all", "All"),
    Lists("lists", "Lists"),
    Files("files", "Files"),
    Filters("filters", "Filters");

    val icon: ImageVector
        get() = when (this) {
            All -> AppIcons.squaresFour
            Lists -> AppIcons.playlist
            Files -> AppIcons.folder
            Filters -> AppIcons.funnelSimple
        }
}

/** A filter of the Lists mode: combined lists, lists with changes waiting to sync, empty lists. */
enum class ListScopeFilter {
    Combined,
    Pending,
    Empty;

    fun label(): String = when (this) {
        Combined -> "Combined"
        Pending -> "Pending"
        Empty -> "Empty"
    }
}

/** A filter of the Files mode by the medium a file source is on. */
enum class FileScopeFilter {
    Usb,
    HardDrive,
    Folder,
    Disc;

    fun label(): String = when (this) {
        Usb -> "USB"
        HardDrive -> "Hard drive"
        Folder -> "Folder"
        Disc -> "Disc"
    }
}
