package com.norvorix.finance.core

import com.norvorix.core.IST
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Pure reminder-time logic: decides when the next check-in or check-out
 * reminder should fire.
 */
object Reminders {

    enum class Kind { CHECK_IN, CHECK_OUT }
    data class Next(val at: ZonedDateTime, val kind: Kind)

    /**
     * Left-pads with zeros to five characters so "9:30" parses as "09:30"; any unparseable input
     * yields null.
     */
    fun parseTime(hhmm: String): LocalTime? = runCatching { LocalTime.parse(hhmm.padStart(5, '0')) }.getOrNull()

    /**
     * Earliest upcoming fire strictly after [now], or null when nothing should fire
     * (bad times, or every potential day is a weekly off). Considers today+7 days.
     * [weeklyOffs] uses the app convention (1=Mon..6=Sat, 0=Sun).
     */
    fun next(now: ZonedDateTime, shiftStart: String, shiftEnd: String, weeklyOffs: List<Int>): Next? {
        val start = parseTime(shiftStart) ?: return null
        val end = parseTime(shiftEnd) ?: return null
        if ((0..6).all { it in weeklyOffs }) return null
        // Day boundaries and shift times are taken in IST, whatever zone now is in.
        val nowIst = now.withZoneSameInstant(IST)
        // Offsets 0..7 span eight dates, so once today's times have passed, the same weekday next
        // week is still reached.
        for (offset in 0L..7L) {
            val day = nowIst.toLocalDate().plusDays(offset)
            // LocalDate.getDayOfWeek is 1=Mon..7=Sun -> app convention 1=Mon..6=Sat, 0=Sun.
            val app = day.dayOfWeek.value % 7
            if (app in weeklyOffs) continue
            // Sorting by time keeps CHECK_OUT first when shift end is earlier in the day than
            // shift start.
            listOf(
                Next(day.atTime(start).atZone(IST), Kind.CHECK_IN),
                Next(day.atTime(end).atZone(IST), Kind.CHECK_OUT),
            ).sortedBy { it.at }.firstOrNull { it.at.isAfter(nowIst) }?.let { return it }
        }
        return null
    }
}
