/*
 * Forwards to the receiver's appConfig() and returns its AppConfig unchanged.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.appConfigCall(): AppConfig = appConfig()
