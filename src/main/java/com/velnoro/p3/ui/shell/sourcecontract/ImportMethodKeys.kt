/*
 * Builds a string key per import method, so subsonic gives "bandcamp-import-method:subsonic".
 */
package com.velnoro.p3.ui.shell.sourcecontract

internal object ImportMethodKeys {
    fun keyFor(method: BandcampImportMethod): String = "bandcamp-import-method:${method.id}"
}
