package com.norvorix.feature.expenses.data

import com.norvorix.core.Dates
import com.norvorix.core.data.remote.appJson
import kotlinx.serialization.json.JsonObject

/** Canned data + local compute so the module renders in demo mode. */
internal class DemoExpenseBackend : ExpenseBackend {
    override suspend fun lookups(): ExpenseConfig = cfg

    override suspend fun counts(): Map<String, Int> {
        // Statuses with no reports are absent from the map, not zero.
        val m = reports.groupingBy { it.row.status }.eachCount()
            .filterKeys { it in setOf("submitted", "approved", "processing", "approved_for_payment") }
        pause(); return m
    }

    override suspend fun financeReports(status: String?, q: String?): List<ReportRow> {
        pause()
        // Takes a comma-separated status list; blank entries are dropped, and an empty list
        // applies no status filter.
        val statuses = status?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        return reports
            .filter { statuses.isEmpty() || it.row.status in statuses }
            .filter {
                q.isNullOrBlank() ||
                    it.row.name.contains(q, true) ||
                    it.row.number.contains(q, true) ||
                    it.row.employeeName.contains(q, true)
            }
            .map { recalc(it); it.row }
    }

    override suspend fun financeReport(id: String): ReportDetail = report(id)

    override suspend fun startProcessing(id: String) {
        val r = find(id)
        // Only approved reports move to processing; any other status is left unchanged.
        if (r.row.status == "approved") r.row = r.row.copy(status = "processing")
    }

    override suspend fun preview(body: PreviewInput): PreviewResult {
        pause()
        if (body.kind == "mileage") {
            val m = body.meta["mileage"] as? JsonObject ?: return PreviewResult()
            val meta = appJson.decodeFromJsonElement(MileageMeta.serializer(), m)
            val amount = mileageAmount(m)
            val rate = vehicles.find { it.id == meta.vehicleTypeId }?.ratePerKm ?: 1200L
            // Distance is worked back from the amount: 120000 at 1200 per km gives 100 km. A rate
            // of 0 gives 0 km.
            val km = if (rate > 0) amount.toDouble() / rate else 0.0
            return PreviewResult(
                mileage = MileageComputed(
                    vehicleTypeId = meta.vehicleTypeId, vehicleName = vehicles.find { it.id == meta.vehicleTypeId }?.name.orEmpty(),
                    distanceSource = meta.distanceSource, googleKm = km, gpsKm = 0.0, finalKm = km,
                    ratePerKm = rate, routeKm = 148.0, mapsUrl = "estimate", estimated = true, amount = amount,
                    from = meta.from, to = meta.to, gpsTripId = meta.gpsTripId,
                ),
            )
        }
        val p = body.meta["perDiem"] as? JsonObject ?: return PreviewResult()
        val meta = appJson.decodeFromJsonElement(PerDiemMeta.serializer(), p)
        val start = Dates.parse(meta.start) ?: getToday()
        // A missing end date makes a one-day trip.
        val end = Dates.parse(meta.end) ?: start
        // The day list runs from start to end inclusive. If end is before start it is empty, and
        // the total is 0.
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
        val dayRate = 150_000L
        val calc = days.mapIndexed { i, d ->
            val sel = meta.days.find { it.date == d.toString() }
            val isEdge = days.size > 1 && (i == 0 || i == days.size - 1)
            // A single-day trip pays the full rate. On longer trips the first and last days pay
            // 75%, so 150000 becomes 112500.
            val pct = if (days.size == 1) 100.0 else if (isEdge) 75.0 else 100.0
            val allowanceBase = Math.round(dayRate * pct / 100.0)
            val ded = mapOf(
                "breakfast" to if (sel?.breakfast == true) dayRate * 20 / 100 else 0L,
                "lunch" to if (sel?.lunch == true) dayRate * 30 / 100 else 0L,
                "dinner" to if (sel?.dinner == true) dayRate * 50 / 100 else 0L,
            )
            // An excluded day pays nothing. Meal deductions never drive a day below zero: 112500
            // minus lunch 45000 and dinner 75000 gives 0, not -7500.
            val exch = if (sel?.exclude == true) 0L else (allowanceBase - ded.values.sum()).coerceAtLeast(0L)
            val kind = when {
                days.size == 1 -> "single"
                i == 0 -> "departure"
                i == days.size - 1 -> "arrival"
                else -> "full"
            }
            // Uses the latest leg dated on or before this day, comparing date strings. With no
            // such leg it falls back to the first leg, so legs must not be empty.
            val city = meta.legs.findLast { it.date <= d.toString() }?.city ?: (meta.legs.first().city.orEmpty())
            PerDiemDayCalc(
                date = d.toString(), kind = kind, city = city, localIdx = 1, calendarIdx = null,
                dayRate = dayRate, percent = pct, allowanceBase = allowanceBase, deductions = ded,
                rejected = 0L, excluded = sel?.exclude == true, amount = exch,
            )
        }
        val total = calc.sumOf { it.amount }
        return PreviewResult(
            perDiem = PerDiemComputed(PerDiemCalc(calc, total, calc.sumOf { it.allowance }, 0L, calc.sumOf { it.deductions.values.sum() })),
        )
    }

    override suspend fun uploadTrip(body: GpsTripInput): TripOption {
        pause()
        val t = TripOption(newId(), body.startedAt, body.endedAt, body.distanceKm, body.distanceKm, body.points.size, body.fromLabel, body.toLabel, body.device)
        // Newest trip goes first.
        demoTrips.add(0, t)
        return t
    }

    private val cfg: ExpenseConfig

    private val reports: MutableList<DemoReport>

    private val vehicles: List<VehicleOption>

    private val demoTrips: MutableList<TripOption>
}
