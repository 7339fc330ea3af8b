/*
 * Reads UI performance launch flags, preferring a system property over its environment variable,
 * prints jank lines to stdout, appends them to perf/ui-jank.jsonl under the app root, and can end
 * the process.
 */
package com.velnoro.p3.ui.jank

import com.velnoro.p3.platform.files.TangleRootLocator
import java.io.File
import kotlin.system.exitProcess

/**
 * Probe and exit are true when the setting exists at all, whatever its value.
 */
internal fun readOptions(): UiPerfLaunchOptions =
    UiPerfLaunchOptions(
        probe = readSetting("tangle.perf.probe", "TANGLE_PERF_PROBE") != null,
        scenario = readSetting("tangle.perf.scenario", "TANGLE_PERF_SCENARIO")?.takeIf(String::isNotBlank),
        exitAfterScenario = readSetting("tangle.perf.exit", "TANGLE_PERF_EXIT") != null,
    )

internal fun appendJankLog(line: String) {
    println("TanglePerf $line")
    // Directory or write failures are swallowed, since the console copy was already printed.
    runCatching {
        val dir = File(TangleRootLocator.root(), "perf")
        dir.mkdirs()
        File(dir, "ui-jank.jsonl").appendText(line + "\n")
    }
}

internal fun haltJvm() {
    exitProcess(0)
}

private fun readSetting(property: String, environment: String): String? =
    System.getProperty(property) ?: System.getenv(environment)
