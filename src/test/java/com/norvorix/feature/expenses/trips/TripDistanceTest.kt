package com.norvorix.feature.expenses.trips

import org.junit.Assert.assertEquals
import org.junit.Test

class TripDistanceTest {
    // 0.009 degrees of latitude is about 1 km; one fix every 10 s along a meridian. Smoothing
    // pulls the two ends in, so the kilometre reads 0.9.
    private fun line(n: Int) = (0..n).map { TripPoint(18.5 + it * 0.0009, 73.8, it * 10_000L) }

    @Test fun sumsTheRouteAndDropsWeakAndImpossibleFixes() {
        assertEquals(0.9, TripDistance.km(line(10)), 0.05)
        val noisy = line(10) +
            TripPoint(18.6, 73.9, 35_000L, accuracy = 120f) + // weak fix
            TripPoint(19.5, 73.8, 45_001L) // 100 km away in a second
        assertEquals(0.9, TripDistance.km(noisy), 0.05)
        assertEquals(0.0, TripDistance.km(line(0)), 0.0)
    }
}
