package com.norvorix.finance.ui.attendance

/** Attendance state of a day, with its display label. */
enum class DayState(val label: String) {
    Review("Needs review"),
    Present("Present"),
    Half("Half day"),
    Leave("Leave"),
    Off("Weekly off"),
    /**
     * Future is the only state with an empty label string.
     */
    Future(""),
    Absent("No attendance"),
}
