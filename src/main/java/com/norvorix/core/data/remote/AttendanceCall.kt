/*
 * Forwards the month string unchanged to attendance and returns its AttendanceMonth.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.attendanceCall(month: String): AttendanceMonth = attendance(month)
