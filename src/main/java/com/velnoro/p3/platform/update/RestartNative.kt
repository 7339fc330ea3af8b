/*
 * Declares the two kernel32 restart-registration functions that JNA binds with stdcall.
 */
package com.velnoro.p3.platform.update

import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

interface RestartNative : StdCallLibrary {
    fun RegisterApplicationRestart(commandLine: WString?, flags: Int): Int
    fun UnregisterApplicationRestart(): Int
}
