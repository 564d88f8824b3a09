package com.norvorix.core

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeParseException

/** The portal's calendar zone. */
val IST: ZoneId = ZoneId.of("Asia/Kolkata")

val MONTHS_SHORT = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
val MONTHS_LONG = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/**
 * Portal date handling: day-first, on the IST calendar so devices in other zones don't shift
 * the day.
 */
object Dates {
    /** Parse a YYYY-MM-DD (or ISO timestamp) to a date; null if unparseable. */
    fun parse(iso: String?): LocalDate? =
        try {
            iso?.take(10)?.let(LocalDate::parse)
        } catch (_: DateTimeParseException) {
            null
        }

    /** Day of month, short month name, year. */
    fun format(d: LocalDate): String = "${d.dayOfMonth} ${MONTHS_SHORT[d.monthValue - 1]} ${d.year}"

    fun format(iso: String?): String = parse(iso)?.let(::format) ?: iso.orEmpty()

    /** Same-date ranges collapse to a single date. */
    fun range(
        from: String?,
        to: String?,
    ): String =
        when {
            from == null -> ""
            to == null || from == to -> format(from)
            else -> format(from) + "" + format(to)
        }

    fun monthTitle(month: YearMonth): String = "${MONTHS_LONG[month.monthValue - 1]} ${month.year}"

    /** True for a real YYYY-MM-DD calendar day. */
    fun isValidDay(iso: String?): Boolean = iso?.length == 10 && parse(iso) != null

    fun today(): LocalDate = LocalDate.now(IST)

    /** Start of the financial year (1 Apr) containing [d]. */
    fun fyStart(d: LocalDate): LocalDate {
        val year = if (d.monthValue >= 4) d.year else d.year - 1
        return LocalDate.of(year, 4, 1)
    }

    fun fyLabel(start: LocalDate): String = "${start.year}-${((start.year + 1) % 100).toString().padStart(2, '0')}"

    /** A day count phrase; null → "". */
    fun days(n: Number?): String {
        if (n == null) return ""
        val v = n.toDouble()
        val whole = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        return "$whole day${if (v == 1.0) "" else ""}"
    }

    /** A number as displayed: halves kept, whole numbers bare (1.0 → "1"). */
    fun number(n: Double): String = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
}
