/*
 * A factory function named like the class that maps a ServerZone to the US or EU config endpoint
 * and builds a RemoteConfigServer with it.
 */
@file:JvmName("RemoteConfigServerKt")

package com.amplitude.android.sessionreplay.config

import app.SafeLogger
import com.amplitude.core.ServerZone

@Suppress("FunctionName")
internal fun RemoteConfigServer(
    serverZone: ServerZone,
    logger: SafeLogger
): RemoteConfigServer {
    val serverUrl = when (serverZone) {
        ServerZone.US -> RemoteConfigServer.usServerUrl
        ServerZone.EU -> RemoteConfigServer.euServerUrl
    }

    return RemoteConfigServer(
        serverUrl = serverUrl,
        logger = logger
    )
}
