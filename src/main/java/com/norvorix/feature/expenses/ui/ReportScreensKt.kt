package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers used by the report form, and the submit action that checks the
// entered values, sets any error, and starts creating the report.
private fun readName(nameState: MutableState<String>): String {
    val value = nameState.value
    return value
}
private fun writeName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}
private fun readPurpose(purposeState: MutableState<String>): String {
    val value = purposeState.value
    return value
}
private fun writePurpose(purposeState: MutableState<String>, value: String) {
    purposeState.value = value
}
private fun readStart(startState: MutableState<String>): String {
    val value = startState.value
    return value
}
private fun writeStart(startState: MutableState<String>, value: String) {
    startState.value = value
}
private fun readEnd(endState: MutableState<String>): String {
    val value = endState.value
    return value
}
private fun writeEnd(endState: MutableState<String>, value: String) {
    endState.value = value
}
private fun readCc(ccState: MutableState<String>): String {
    val value = ccState.value
    return value
}
private fun writeCc(ccState: MutableState<String>, value: String) {
    ccState.value = value
}
private fun readProject(projectState: MutableState<String>): String {
    val value = projectState.value
    return value
}
private fun writeProject(projectState: MutableState<String>, value: String) {
    projectState.value = value
}
private fun readBusy(busyState: MutableState<Boolean>): Boolean {
    val value = busyState.value
    return value
}
private fun writeBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}
private fun readError(errorState: MutableState<String?>): String? {
    val value = errorState.value
    return value
}
private fun writeError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}
/**
 * Validates the name and the date order, builds the [ReportInput], and launches the report
 * creation. Dates are compared as plain strings; blank optional fields are passed as `null`.
 */
private fun submitReport(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    errorState: MutableState<String?>,
    purposeState: MutableState<String>,
    ccState: MutableState<String>,
    projectState: MutableState<String>,
    userId: String,
    app: ExpenseModule,
    onCreated: (String) -> Unit,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busyState: MutableState<Boolean>
) {
    var error: String? = null
    if (nameState.value.isBlank()) {
        error = "Give the report a name."
    } else {
        // The date order is checked only once the name is given and both dates are filled, so only
        // one error shows at a time and a missing name hides a bad range.
        if (!startState.value.isBlank()) {
            if (!endState.value.isBlank()) {
                // Dates are compared as text, so the check matches calendar order only for
                // fixed-width, zero-padded, year-first values; other formats can pass or fail
                // wrongly.
                if (endState.value.compareTo(startState.value) < 0) {
                    error = "The report ends before it starts."
                }
            }
        }
    }
    // Writing null here also clears an error left from an earlier submit.
    writeError(errorState, error)
    val currentError = errorState.value
    if (currentError != null) {
        return
    }
    // The blank check above guarantees this trimmed name is never empty.
    val name = nameState.value.trim().toString()
    val purpose = purposeState.value.trim().toString()
    var purpose2: String? = null
    if (!purpose.isBlank()) {
        purpose2 = purpose
    }
    var startDate: String? = null
    if (!startState.value.isBlank()) {
        // Dates are passed untrimmed; whitespace-only text counts as blank and becomes null.
        startDate = startState.value
    }
    var endDate: String? = null
    if (!endState.value.isBlank()) {
        endDate = endState.value
    }
    // The cost centre is passed as entered, blank or padded values included.
    val costCentre = ccState.value
    val project = projectState.value.trim().toString()
    var project2: String? = null
    if (!project.isBlank()) {
        project2 = project
    }
    val input = ReportInput(name, purpose2, startDate, endDate, costCentre, project2)
    // Creation runs asynchronously, so this returns before the report exists; a later failure
    // replaces any error with one fixed message.
    scope.launch {
        app.createReport(input)
            .onSuccess { reportId -> onCreated(reportId) }
            .onFailure { writeError(errorState, "Couldn't create the report.") }
    }
}
