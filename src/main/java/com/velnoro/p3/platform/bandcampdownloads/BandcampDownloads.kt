/*
 * Stand-in for the Bandcamp purchase downloads: Bandcamp's service can't be had here, so no
 * purchase is found and nothing downloads. Main starts the observer and the resolver; the
 * background-work indicator reads the downloader's state, which stays empty, and the account has
 * no devices to download to. The download folder, the formats and moving the files are real.
 */
package com.velnoro.p3.platform.bandcampdownloads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The purchase download that runs now, or null. */
class BandcampDownloader {
    private val mutableState = MutableStateFlow<BandcampDownload?>(null)
    val state: StateFlow<BandcampDownload?> = mutableState.asStateFlow()
}

/** The account's purchase downloads, read again on [refresh]; with no Bandcamp service, there are none to read. */
class BandcampDownloads {
    suspend fun refresh() = Unit
}

/** Watches the account's purchases for downloads to start; with no Bandcamp service, none. */
class BandcampDownloadObserver {
    fun start() = Unit
}

/** Adds finished downloads to the library; with no Bandcamp service, none finish. */
class BandcampDownloadResolver {
    fun start() = Unit
}

/** The account's devices that purchases can download to; with no Bandcamp service here, none. */
class BandcampDownloadCache {
    suspend fun loadDevices(): List<DeviceDto> = emptyList()
}

/** A device of the account, [platform] its system; [capabilities] says whether it downloads purchases. */
data class DeviceDto(val deviceId: String, val name: String?, val platform: String, val capabilities: Capabilities = Capabilities()) {
    data class Capabilities(val downloads: Boolean = false)
}

object BandcampPlatforms {
    fun mobile(): Set<String> = ChangeReviewItem.mobilePlatforms()
}

/** The folder purchases download into, kept in the settings. */
class BandcampCollectionSource(private val file: com.velnoro.p3.data.preferences.PreferenceFile) {
    fun folder(): String? = file[DOWNLOAD_FOLDER]

    fun setFolder(path: String) {
        file[DOWNLOAD_FOLDER] = path
    }

    /** [path] as shown, the home folder written as ~. */
    fun folderLabel(path: String): String = System.getProperty("user.home").let { home -> if (path.startsWith(home)) "~" + path.removePrefix(home) else path }

    /** Where the folder picker opens: the folder, else the home folder. */
    fun pickerStart(): String = folder() ?: System.getProperty("user.home")

    private companion object {
        const val DOWNLOAD_FOLDER = "bandcamp_download_folder"
    }
}

/** Moves the downloaded purchases when their folder changes. */
class BandcampDownloadCounter {
    suspend fun moveFiles(fromFolder: String, toFolder: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        java.io.File(toFolder).mkdirs()
        java.io.File(fromFolder).listFiles()?.forEach { it.renameTo(java.io.File(toFolder, it.name)) }
    }
}

/** Bandcamp's download formats, chosen in the order of preference (the settings keep their ids a line each). */
object DownloadFormats {
    data class Format(val id: String, val label: String)

    object BandcampFormats {
        fun all(): List<Format> = listOf(
            Format("mp3-v0", "MP3 V0"), Format("mp3-320", "MP3 320"), Format("flac", "FLAC"), Format("aac-hi", "AAC"),
            Format("vorbis", "Ogg Vorbis"), Format("alac", "ALAC"), Format("wav", "WAV"), Format("aiff-lossless", "AIFF"),
        )

        fun parse(ids: String?): List<String> = ids.orEmpty().lines().filter { id -> all().any { it.id == id } }

        /** [ids], with [preferred] first when it isn't among them. */
        fun withPreferred(ids: List<String>, preferred: String?): List<String> =
            if (preferred == null || preferred in ids || all().none { it.id == preferred }) ids else listOf(preferred) + ids

        fun serialize(ids: List<String>): String = ids.joinToString("\n")
    }
}
