/*
 * Passes the LeaveRequest straight to applyLeave and returns the resulting PortalRequest.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.applyLeaveCall(body: LeaveRequest): PortalRequest = applyLeave(body)
