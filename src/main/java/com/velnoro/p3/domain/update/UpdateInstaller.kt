package com.velnoro.p3.domain.update

import java.io.File

/** How a Windows install run ended. */
enum class WindowsInstallResult { STARTED, CANCELLED, FAILED }

/**
 * Installs the program's updates through the platform's update helper. The members that quitting
 * uses fall back to the helper's install: an update the user asked to apply is launched as an
 * install, and nothing is staged for install on exit unless an installer stages it.
 */
interface UpdateInstaller {
    /** The helper's exit code for a check; -1 when the helper could not run. */
    fun runCheck(): Int
    fun stageUpdate(): Boolean
    fun installUpdate(): WindowsInstallResult

    fun isInstallOnExitEnabled(): Boolean = false
    fun launchInstaller(): Boolean = installUpdate() == WindowsInstallResult.STARTED

    /** The update staged for install, if any. */
    fun stagedPointer(): File? = null

    /** Stages the update to install while the program quits; null when none was staged. */
    fun stageForExit(): File? = null

    /** Removes [stage] once it has been handed to the installer. */
    fun consumeStage(stage: File) {
        stage.delete()
    }
}

/** Finds the update helper that ships beside the program. */
object UpdateHelperLocator {
    fun helperFile(): File? = System.getProperty("compose.application.resources.dir")
        ?.let { File(it, "update-helper.exe") }
        ?.takeIf(File::isFile)
}
