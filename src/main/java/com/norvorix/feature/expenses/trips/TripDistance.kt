package com.norvorix.feature.expenses.trips

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Trip distance from recorded points:
 *   1. drop weak fixes (accuracy > 50 m),
 *   2. drop steps that would imply > ~200 km/h,
 *   3. small moving-window smooth,
 *   4. cumulative haversine sum.
 */
object TripDistance {
    const val MAX_ACCURACY_M = 50f
    const val MAX_SPEED_MPS = 55.6 // ~200 km/h implied-speed cap

    private const val EARTH_M = 6_371_008.8

    fun haversineM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLng / 2).pow(2)
        // Clamping keeps rounding error from pushing h past 1, where asin would return NaN.
        return 2 * EARTH_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Stable-order denoise: weak-accuracy drop + implied-speed glitch drop. */
    fun filter(points: List<TripPoint>): List<TripPoint> {
        val out = ArrayList<TripPoint>()
        for (p in points.sortedBy { it.t }) {
            if (p.accuracy > MAX_ACCURACY_M || p.lat.isNaN() || p.lng.isNaN()) continue
            val prev = out.lastOrNull()
            if (prev != null) {
                val dt = (p.t - prev.t) / 1000.0
                // Equal timestamps give a dt of zero, so the speed check is skipped and the point
                // is kept.
                if (dt > 0) {
                    val speed = haversineM(prev.lat, prev.lng, p.lat, p.lng) / dt
                    if (speed > MAX_SPEED_MPS) continue
                }
            }
            out.add(p)
        }
        return out
    }

    /** Distance in km, rounded to 1 decimal. */
    fun km(points: List<TripPoint>): Double {
        val p = filter(points)
        if (p.size < 2) return 0.0

        // Moving-window smooth (radius 1) over the denoised sequence.
        val smoothed = p.mapIndexed { i, _ ->
            val lo = (i - 1).coerceAtLeast(0)
            val hi = (i + 1).coerceAtMost(p.size - 1)
            val win = p.subList(lo, hi + 1)
            p[i].copy(
                lat = win.sumOf { it.lat } / win.size,
                lng = win.sumOf { it.lng } / win.size,
            )
        }

        // Cumulative sum, skipping steps shorter than max(15 m, combined accuracy).
        var meters = 0.0
        var last = smoothed[0]
        for (pt in smoothed.drop(1)) {
            val d = haversineM(last.lat, last.lng, pt.lat, pt.lng)
            // A skipped step leaves last unchanged, so slow drift is measured from the last kept
            // point until it clears the threshold.
            if (d < max(15.0, (last.accuracy + pt.accuracy).toDouble())) continue
            meters += d
            last = pt
        }
        // Count the tail leg from the last kept point to the final fix.
        val tail = haversineM(last.lat, last.lng, smoothed.last().lat, smoothed.last().lng)
        // Adds only when the trailing steps were all skipped; the tail uses a flat 15 m floor and
        // ignores accuracy.
        if (last !== smoothed.last() && tail >= 15.0) meters += tail

        // Rounds to tenths of a km: 1,234 m gives round(12.34) = 12, then 1.2 km.
        return Math.round(meters / 100.0) / 10.0
    }
}
