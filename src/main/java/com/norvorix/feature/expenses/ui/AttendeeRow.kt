package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** An attendee row whose fields are observable Compose state. */
class AttendeeRow(kind: String, employeeId: String?, name: String, company: String) {
    /**
     * Constructor values only seed the fields; assigning any field recomposes code that reads it.
     */
    var kind by mutableStateOf(kind)
    var employeeId by mutableStateOf(employeeId)
    var name by mutableStateOf(name)
    var company by mutableStateOf(company)
}
