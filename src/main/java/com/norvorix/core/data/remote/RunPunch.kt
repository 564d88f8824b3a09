/*
 * Passes the PunchRequest unchanged to PortalApi.punch and returns the resulting Punch.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runPunch(request: PunchRequest): Punch = punch(request)
