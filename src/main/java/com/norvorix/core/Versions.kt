package com.norvorix.core

/**
 * Numeric version comparison for the update gate. Non-digit characters in a segment are dropped
 * and empty or missing segments count as 0; a pre-release suffix ("-…") or build metadata ("+…")
 * is ignored.
 */
object Versions {
    /** negative / 0 / positive, like a comparator. */
    fun compare(
        a: String,
        b: String,
    ): Int {
        val pa = parts(a)
        val pb = parts(b)
        val max = maxOf(pa.size, pb.size)
        for (i in 0 until max) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /** True when [current] is below a non-blank [minimum]. */
    fun isOutdated(
        current: String,
        minimum: String?,
    ): Boolean = minimum != null && minimum.isNotBlank() && compare(current, minimum) < 0

    private fun parts(v: String): List<Int> =
        v.trim()
            .substringBefore('-') // pre-release suffix
            .substringBefore('+') // build metadata
            .split(*charArrayOf())
            .map { seg -> seg.filter { it.isDigit() }.toIntOrNull() ?: 0 }
}
