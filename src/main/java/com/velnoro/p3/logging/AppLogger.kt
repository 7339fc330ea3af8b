package com.velnoro.p3.logging

/**
 * The program's logger. Each call writes one `[tag] L: message` line to stdout, which ConsoleLogger
 * filters and colorizes; a throwable's stack trace follows on stderr. The message lambda runs only
 * when the line is written. Callers reach the one instance as get(), getInstance(), shared(), instance
 * or logger (the last two also as instance() and logger()).
 */
class AppLogger {
    fun debug(tag: String, throwable: Throwable? = null, message: () -> String) = write('D', tag, throwable, message)
    fun info(tag: String, throwable: Throwable? = null, message: () -> String) = write('I', tag, throwable, message)
    fun warn(tag: String, throwable: Throwable? = null, message: () -> String) = write('W', tag, throwable, message)
    fun error(tag: String, throwable: Throwable? = null, message: () -> String) = write('E', tag, throwable, message)
    fun error(tag: String, message: String, throwable: Throwable? = null) = write('E', tag, throwable) { message }
    fun log(tag: String = "Tangle", throwable: Throwable? = null, message: () -> String) = info(tag, throwable, message)

    fun d(tag: String, throwable: Throwable? = null, message: () -> String) = debug(tag, throwable, message)
    fun i(tag: String, throwable: Throwable? = null, message: () -> String) = info(tag, throwable, message)
    fun w(tag: String, throwable: Throwable? = null, message: () -> String) = warn(tag, throwable, message)
    fun warning(tag: String, throwable: Throwable? = null, message: () -> String) = warn(tag, throwable, message)
    fun e(tag: String, throwable: Throwable? = null, message: () -> String) = error(tag, throwable, message)
    fun logError(tag: String, throwable: Throwable? = null, message: () -> String) = error(tag, throwable, message)

    operator fun invoke(): AppLogger = this

    private fun write(level: Char, tag: String, throwable: Throwable?, message: () -> String) {
        println("[$tag] $level: ${message()}")
        throwable?.printStackTrace()
    }

    companion object {
        val instance = AppLogger()
        val logger get() = instance
        fun get() = instance
        @JvmName("sharedInstance") fun getInstance() = instance
        fun shared() = instance
    }
}
