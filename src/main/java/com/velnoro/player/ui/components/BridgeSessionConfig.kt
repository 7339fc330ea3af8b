package com.velnoro.player.ui.components

import kotlinx.coroutines.flow.Flow

/**
 * Configuration of a bridge session: the session name, the scripts to inject and
 * the handler for messages coming over the bridge.
 */
class BridgeSessionConfig(
    val session: String,
    /** Scripts to inject into the session's page. */
    val scripts: Flow<String>,
    /** Handler for a bridge message: method and its arguments. */
    val onBridgeMessage: (method: String, argumentsJson: String) -> Unit,
    val keepDevice: String?,
)
