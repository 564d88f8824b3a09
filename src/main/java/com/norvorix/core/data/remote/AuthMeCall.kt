/*
 * Forwards to the receiver's authMe() and returns its AuthMe unchanged.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.authMeCall(): AuthMe = authMe()
