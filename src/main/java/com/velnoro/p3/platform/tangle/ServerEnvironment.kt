package com.velnoro.p3.platform.tangle

import com.velnoro.p3.api.sync.CloudLibraryApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A server the program's clients can speak to: each names its base URL by a setting, as the start's
 * `app.server.url` names the one the program started with.
 */
enum class ServerEnvironment(val label: String, val description: String, private val property: String?) {
    Production("Production", "The server the program started with (app.server.url)", null),
    Staging("Staging", "The server that app.server.staging.url names", "app.server.staging.url"),
    Local("Local", "A server on this machine (app.server.local.url, else localhost:8787)", "app.server.local.url"),
    ;

    fun baseUrl(startUrl: String?): String? = when (this) {
        Production -> startUrl
        Staging -> property?.let(System::getProperty)
        Local -> System.getProperty(property!!) ?: "http://localhost:8787"
    }
}

/**
 * The server environment the clients use. Every client reads the base URL from
 * [CloudLibraryApi.SERVER_URL_PROPERTY] on each call, so switching sets that setting and the next
 * call of each client goes to the chosen server.
 */
class ServerEnvironmentSource(private val startUrl: String? = CloudLibraryApi.configuredServerUrl()) {
    private val current = MutableStateFlow(ServerEnvironment.Production)
    val environment: StateFlow<ServerEnvironment> = current.asStateFlow()

    /** More than one environment names a server to switch to. */
    val isEnvironmentSwitchable: Boolean
        get() = ServerEnvironment.entries.count { it.baseUrl(startUrl) != null } > 1

    fun setEnvironment(environment: ServerEnvironment) {
        val url = environment.baseUrl(startUrl)
        if (url == null) System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
        else System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, url)
        current.value = environment
    }

    suspend fun switchTo(environment: ServerEnvironment) = setEnvironment(environment)
}
