package com.norvorix.finance.ui.attendance

import androidx.compose.runtime.MutableState
import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.AttendanceMonth

// ─── Calendar ────────────────────────────────────────────────────────────────

suspend fun Backend.loadAttendanceMonth(
    month: MutableState<String>,
): AttendanceMonth =
    attendance(month = month.value)
