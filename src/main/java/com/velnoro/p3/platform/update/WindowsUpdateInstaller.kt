/*
 * Drives an external update helper process through check, stage and install commands and maps its
 * exit codes to results. Each command resolves the helper, runs it with merged output drained on a
 * daemon thread, and waits up to 120 seconds. Install needs a native window id and a successful
 * restart registration first, and undoes the registration whenever the install does not start.
 */
package com.velnoro.p3.platform.update

import com.velnoro.p3.domain.update.UpdateHelperLocator
import com.velnoro.p3.domain.update.UpdateInstaller
import com.velnoro.p3.domain.update.WindowsInstallResult
import java.util.concurrent.TimeUnit

class WindowsUpdateInstaller : UpdateInstaller {

    override fun runCheck(): Int {
        val result = runHelper("check")
        // A missing helper, a timeout or a launch error yields -1.
        return result?.exitCode ?: -1
    }

    override fun stageUpdate(): Boolean {
        val result = runHelper("stage")
        return result?.exitCode == 0
    }

    override fun installUpdate(): WindowsInstallResult {
        // Register for OS restart before the helper runs the install, so the
        // app can be relaunched once the installer closes it.
        val windowId = ApplicationRestart.getWindowId()
            ?: return WindowsInstallResult.FAILED
        if (!ApplicationRestart.registerRestart()) return WindowsInstallResult.FAILED

        // The window id is passed as the helper's second argument.
        val result = runHelper("install", windowId.toString())
        if (result == null) {
            ApplicationRestart.unregisterRestart()
            return WindowsInstallResult.FAILED
        }
        // Registration is kept only when the helper exits with 0; every other code unregisters it
        // before returning.
        return when (result.exitCode) {
            0 -> WindowsInstallResult.STARTED
            2 -> {
                ApplicationRestart.unregisterRestart()
                WindowsInstallResult.CANCELLED
            }
            else -> {
                ApplicationRestart.unregisterRestart()
                WindowsInstallResult.FAILED
            }
        }
    }

    private data class HelperResult(val exitCode: Int, val output: String)

    private fun runHelper(vararg args: String): HelperResult? {
        val helper = UpdateHelperLocator.helperFile() ?: return null
        return try {
            val pb = ProcessBuilder(listOf(helper.absolutePath) + args.toList())
                .redirectErrorStream(true)
            val process = pb.start()
            val outputBuf = StringBuilder()
            // Draining concurrently keeps the child from blocking on a full output pipe before
            // waitFor returns.
            val drainThread = Thread { drainOutput(outputBuf, process) }.apply { isDaemon = true }
            drainThread.start()
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                drainThread.join(1000)
                return null
            }
            // Joined before reading so that the buffer holds the complete output.
            drainThread.join()
            HelperResult(process.exitValue(), outputBuf.toString())
        } catch (_: Exception) {
            null
        }
    }

    private fun drainOutput(builder: StringBuilder, process: Process) {
        process.inputStream.bufferedReader().readText().let { builder.append(it) }
    }
}
