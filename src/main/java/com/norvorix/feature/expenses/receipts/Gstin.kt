package com.norvorix.feature.expenses.receipts

import java.util.Locale
import kotlin.math.max

/**
 * GSTIN structure + checksum validation.
 *
 * Checksum is the modulus-36 Luhn-style algorithm with code points 0-9,A-Z:
 * from the left, odd positions x1, even positions x2; each product contributes
 * (p/36)+(p%36); check char = (36 - sum%36) % 36.
 *
 * This is a FORMAT check only — it can't tell you the entity actually exists.
 */
object Gstin {
    private const val CHARSET: String = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    private val PATTERN = Regex("^[0-9]{2}[A-Z0-9]{10}[0-9A-Z][Z1-9A-Z][0-9A-Z]$")
    private val STATES = setOf(
        "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
        "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
        "21", "22", "23", "24", "26", "27", "29", "30", "31", "32",
        "33", "34", "35", "36", "37", "38", "96", "97",
    )

    /** 2 digits + `[5 alpha][4 num][1 alpha]` + entity char + literal Z + check char — the strict number shape. */
    val STRICT: Regex = Regex("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]")

    fun checkChar(first14: String): Char {
        val g = first14.trim().uppercase()
        var sum = 0
        for (i in 0 until 14) {
            // Input shorter than 14 characters is padded with '0', so any string still yields a
            // check char.
            val c = g.getOrElse(i) { '0' }
            // Characters outside CHARSET count as 0 because indexOf's -1 is clamped.
            val pos = max(CHARSET.indexOf(c), 0)
            val factor = if (i % 2 == 0) 1 else 2
            val p = factor * pos
            // p is at most 70; 70 contributes 70/36 + 70%36 = 1 + 34 = 35.
            sum += (p / 36) + (p % 36)
        }
        // The outer % 36 maps a sum divisible by 36 to '0' instead of index 36.
        return CHARSET[(36 - sum % 36) % 36]
    }

    /** Structural validity incl. checksum. */
    fun isValid(gstin: String?): Boolean {
        if (gstin == null) return false
        val g = gstin.trim().uppercase()
        if (!PATTERN.matches(g)) return false
        if (g.take(2) !in STATES) return false
        // g[14] is in range because PATTERN fixes the length at 15.
        return checkChar(g.take(14)) == g[14]
    }

    /**
     * Human reason a value is not a valid GSTIN, or null when it IS valid (or empty,
     * ie blank means "not entered", not an error).
     */
    fun problem(gstin: String?): String? {
        val g = gstin?.trim()?.uppercase().orEmpty()
        if (g.isEmpty()) return null
        // Length is checked before PATTERN so a wrong length gets its own message.
        if (g.length != 15) return "A GSTIN has 15 characters"
        if (!PATTERN.matches(g) || g.take(2) !in STATES) return "Not a valid GSTIN format"
        if (checkChar(g.take(14)) != g[14]) return "Check character does not match: re-check the GSTIN"
        return null
    }

    /** State code (first two chars) of a valid GSTIN, or null when it is not valid. */
    fun stateCode(gstin: String?): String? {
        if (gstin == null) return null
        val s = gstin.trim().take(2)
        return if (isValid(gstin)) s else null
    }
}
