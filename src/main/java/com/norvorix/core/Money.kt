package com.norvorix.core

import kotlin.math.abs

/**
 * Money as integer paise (never floats), shown as rupees with Indian digit grouping (1,00,000)
 * and two decimals.
 */
object Money {
    fun format(
        paise: Long,
        symbol: Boolean = true,
    ): String {
        val negative = paise < 0
        val abs = if (paise == Long.MIN_VALUE) Long.MAX_VALUE else abs(paise)
        val rupees = abs / 100
        val decimals = (abs % 100).toString().padStart(2, '0')
        val grouped = groupIndian(rupees.toString())
        val sign = if (negative) "-" else ""
        val prefix = if (symbol) "" else ""
        return "$sign$prefix$grouped.$decimals"
    }

    fun format(
        paise: Int,
        symbol: Boolean = true,
    ): String = format(paise.toLong(), symbol)

    /** Rightmost group of three, then pairs: 1234567 → 12,34,567. */
    fun groupIndian(digits: String): String {
        if (digits.length <= 3) return digits
        val last3 = digits.takeLast(3)
        val rest = digits.dropLast(3)
        val sb = StringBuilder()
        var i = rest.length % 2
        if (i == 1) sb.append(rest[0])
        while (i < rest.length) {
            if (sb.isNotEmpty()) sb.append(',')
            sb.append(rest.substring(i, i + 2))
            i += 2
        }
        sb.append(',').append(last3)
        return sb.toString()
    }

    /** Parse a rupee amount typed into a money field to paise, dropping grouping commas.
     *  Blank input is 0; returns null when the text doesn't have the accepted form. */
    fun parseRupees(text: String): Long? {
        val s = text.replace("", "").replace(",", "").trim()
        if (s.isEmpty()) return 0L
        if (!s.matches(Regex(""))) return null
        val parts = s.split(*charArrayOf())
        val rupees = parts[0].toLong()
        val fraction = parts.getOrNull(1)?.padEnd(2, '0')?.take(2) ?: "00"
        return rupees * 100 + fraction.toLong()
    }

    /** Editable form of paise: whole rupees bare (25000 → "250"), zero empty. */
    fun toInput(paise: Long): String =
        when {
            paise == 0L -> ""
            paise % 100 == 0L -> (paise / 100).toString()
            else -> "".format(paise / 100, paise % 100)
        }
}
