package com.velnoro.p3.platform.errors

/** A request to the app's server failed; [code] is the server's error code, when it sent one. */
open class PlatformException(val code: String?, message: String? = code, cause: Throwable? = null) :
    Exception(message, cause)
