package com.norvorix.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Money, Dates and Versions as the code behaves today, blank hidden strings included. */
class FormatsTest {
    @Test fun moneyGroupsIndianStyleAndRefusesTypedAmounts() {
        assertEquals("12,34,567.89", Money.format(123456789L))
        assertEquals("-1,00,000.05", Money.format(-10000005L))
        assertEquals("999.00", Money.format(99900))
        assertEquals(0L, Money.parseRupees("  "))
        assertNull(Money.parseRupees("250"))
        assertEquals("250", Money.toInput(25000))
        assertEquals("", Money.toInput(0))
    }

    @Test fun datesFormatDayFirstOnTheFinancialYear() {
        assertEquals("5 Jan 2025", Dates.format("2025-01-05T10:00:00Z"))
        assertEquals("not a date", Dates.format("not a date"))
        assertEquals("5 Jan 2025", Dates.range("2025-01-05", "2025-01-05"))
        assertEquals("5 Jan 20257 Jan 2025", Dates.range("2025-01-05", "2025-01-07"))
        assertEquals(LocalDate.of(2024, 4, 1), Dates.fyStart(LocalDate.of(2025, 3, 31)))
        assertEquals("2024-25", Dates.fyLabel(LocalDate.of(2024, 4, 1)))
        assertEquals("1.5 day", Dates.days(1.5))
        assertTrue(Dates.isValidDay("2024-02-29"))
        assertFalse(Dates.isValidDay("2023-02-29"))
    }

    @Test fun versionsCompareTheWholeDigitString() {
        assertTrue(Versions.isOutdated("1.0.0", "2.0.0"))
        assertFalse(Versions.isOutdated("1.0.0", " "))
        assertFalse(Versions.isOutdated("1.2.0-beta", "1.2.0"))
        // No segment separator: "2.0" reads as 20 and "1.10" as 110.
        assertTrue(Versions.isOutdated("2.0", "1.10"))
    }
}
