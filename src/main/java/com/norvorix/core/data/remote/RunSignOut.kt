/*
 * Calls signOut with no arguments; the return type is inferred from that call.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runSignOut() = signOut()
