/*
 * Implements Backend entirely in memory, so the app can run without a server, and answers each
 * call with fixed or generated data. Reads return constant identity, policy, balance, payslip and
 * tax figures. Punches, requests, declaration values and proofs live in mutable fields that the
 * write methods change and that later reads reflect. Dates come from today on each call, so
 * generated history moves with the calendar. Validation failures are thrown as ApiException, which
 * carries a status, a code and a message.
 */
package com.norvorix.core.data

import com.norvorix.core.Dates
import com.norvorix.core.IST
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.AppConfig
import com.norvorix.core.data.remote.AppPolicy
import com.norvorix.core.data.remote.AttendanceMonth
import com.norvorix.core.data.remote.AuthMe
import com.norvorix.core.data.remote.AuthUser
import com.norvorix.core.data.remote.Balance
import com.norvorix.core.data.remote.Checks
import com.norvorix.core.data.remote.ConfigCompany
import com.norvorix.core.data.remote.DayLeave
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.DeclarationSave
import com.norvorix.core.data.remote.DeviceRequest
import com.norvorix.core.data.remote.Employee
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.Home
import com.norvorix.core.data.remote.HomeLocationRequest
import com.norvorix.core.data.remote.HomeLocationState
import com.norvorix.core.data.remote.LeaveOverview
import com.norvorix.core.data.remote.LeaveRequest
import com.norvorix.core.data.remote.MobileDeviceRequest
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.data.remote.MonthDay
import com.norvorix.core.data.remote.Organisation
import com.norvorix.core.data.remote.PayslipDetail
import com.norvorix.core.data.remote.PlatformVersions
import com.norvorix.core.data.remote.PortalCompany
import com.norvorix.core.data.remote.PortalMe
import com.norvorix.core.data.remote.PortalRequest
import com.norvorix.core.data.remote.Profile
import com.norvorix.core.data.remote.ProfileChangeRequest
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.data.remote.ProofUpload
import com.norvorix.core.data.remote.Punch
import com.norvorix.core.data.remote.PunchRequest
import com.norvorix.core.data.remote.PushAvailability
import com.norvorix.core.data.remote.RegularisationRequest
import com.norvorix.core.data.remote.SessionCompany
import com.norvorix.core.data.remote.SessionEmployee
import com.norvorix.core.data.remote.Shift
import com.norvorix.core.data.remote.SignInResponse
import com.norvorix.core.data.remote.SlipAttendance
import com.norvorix.core.data.remote.SlipLine
import com.norvorix.core.data.remote.SlipSummary
import com.norvorix.core.data.remote.SlipTotals
import com.norvorix.core.data.remote.TaxComputation
import com.norvorix.core.data.remote.TaxLine
import com.norvorix.core.data.remote.TaxPartB
import com.norvorix.core.data.remote.TaxStatement
import com.norvorix.core.data.remote.Totals
import com.norvorix.core.data.remote.WfhRequest
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Demo mode: a tiny fake server on the device. Sign in with anything.
 */
class DemoBackend : Backend {
    /**
     * Most calls suspend for 250 ms first. punch waits 600 ms instead, and several calls skip the
     * wait, such as authMe, appConfig, the device calls, the file downloads and deleteProof.
     */
    private suspend fun pause() = delay(250)
    /**
     * This is a getter, so the date is read again on every access; a long-lived instance follows
     * the date as it changes instead of keeping the day it was created.
     */
    private val today: LocalDate get() = Dates.today()

    /**
     * One policy is shared by appConfig, me, home and attendance. Its weekly-off numbers follow
     * the dayOfWeek.value % 7 mapping used below: Monday 1 through Saturday 6, and Sunday's 7
     * becomes 0.
     */
    private val policy = AppPolicy(
        shiftStart = "09:30",
        shiftEnd = "18:30",
        graceMinutes = 15,
        weeklyOffs = listOf(0), // Sundays
        checks = Checks(),
        maxAccuracyM = 200,
    )

    /**
     * Rebuilt on each call as the six months before the current one, newest first, all with
     * identical amounts. With today in July 2024, i = 1 gives runId run-2024-06, month 2024-06-01
     * and payDate 2024-06-30.
     */
    private fun slips(): List<SlipSummary> = (1..6).map { i ->
        val m = YearMonth.from(today).minusMonths(i.toLong())
        SlipSummary(
            runId = "run-$m",
            month = "$m-01",
            label = Dates.monthTitle(m),
            gross = 82_500_00,
            deductions = 14_050_00,
            netPay = 68_450_00,
            daysPaid = 30.0,
            payDate = m.atEndOfMonth().toString(),
        )
    }

    /**
     * Fixed balances where available equals opening plus accrued minus taken minus pending, for
     * example CL 0 + 7.5 − 1 − 0 = 6.5. Applying or cancelling leave never changes these numbers.
     */
    private val balances: List<Balance> = listOf(
        Balance("cl", "CL", "Casual leave", true, opening = 0.0, accrued = 7.5, taken = 1.0, pending = 0.0, available = 6.5, closing = 6.5),
        Balance("sl", "SL", "Sick leave", true, opening = 0.0, accrued = 4.0, taken = 0.0, pending = 0.0, available = 4.0, closing = 4.0),
        Balance("el", "EL", "Earned leave", true, opening = 9.0, accrued = 3.0, taken = 0.0, pending = 0.0, available = 12.0, closing = 12.0),
        Balance("lop", "LOP", "Leave without pay", false, opening = 0.0, accrued = 0.0, taken = 0.0, pending = 0.0, available = 0.0, closing = 0.0),
    )

    // Demo requests; rq3 is an open profile-change request.
    private val requests = mutableListOf(
        PortalRequest(
            id = "rq1", kind = "leave", status = "approved",
            fromDate = today.minusDays(20).toString(), toDate = today.minusDays(20).toString(),
            halfDay = false, days = 1.0, leaveTypeId = "cl",
            reason = "Family function",
            payload = JsonObject(emptyMap()),
            reviewNote = null,
            createdAt = today.minusDays(25).toString(),
        ),
        PortalRequest(
            id = "rq2", kind = "wfh", status = "pending",
            fromDate = today.plusDays(2).toString(), toDate = today.plusDays(2).toString(),
            halfDay = false, days = 1.0, leaveTypeId = null,
            reason = "Plumber visit",
            payload = JsonObject(emptyMap()),
            reviewNote = null,
            createdAt = today.minusDays(1).toString(),
        ),
        PortalRequest(
            id = "rq3", kind = "profile", status = "pending",
            fromDate = null, toDate = null, halfDay = false, days = null, leaveTypeId = null,
            reason = "New number",
            payload = buildJsonObject { put("changes", buildJsonObject { put("phone", "98XXXXXX21") }) },
            reviewNote = null,
            createdAt = today.minusDays(3).toString(),
        ),
    )

    /**
     * Holds the punches recorded through punch for this instance's lifetime; home and attendance
     * read them, and a new DemoBackend starts with none.
     */
    private val punches = mutableListOf<Punch>()

    /**
     * Any password succeeds, and the device name and app version are ignored. A blank email falls
     * back to the demo address; otherwise the returned user echoes the email as typed.
     */
    override suspend fun signIn(email: String, password: String, deviceName: String, appVersion: String): SignInResponse {
        pause()
        return SignInResponse(
            token = "demo-token",
            user = AuthUser(id = "u1", email = email.ifBlank { "asha@example.com" }, name = "Asha Verma", mustChangePassword = false),
            role = "employee",
        )
    }
    /**
     * Only waits; no password is stored, so any current and new pair succeeds.
     */
    override suspend fun changePassword(current: String, new: String) = pause()
    override suspend fun authMe(): AuthMe = AuthMe(
        user = AuthUser(id = "u1", email = "asha@example.com", name = "Asha Verma", mustChangePassword = false),
        organisation = Organisation(id = "o1", name = "Cateye Demo"),
        role = "employee",
    )
    override suspend fun signOut() {}
    /**
     * Both platform minimums are 1.0.0, and push is reported unavailable on both platforms.
     */
    override suspend fun appConfig() = AppConfig(
        minAppVersion = PlatformVersions("1.0.0", "1.0.0"),
        companies = listOf(ConfigCompany(id = "c1", name = "Cateye Demo Pvt Ltd", employeeCode = "EMP-014")),
        policy = policy,
        push = PushAvailability(ios = false, android = false),
    )
    /**
     * Returns a fixed session, with approver rights and the listed permissions, whoever signed in.
     */
    override suspend fun mobileSession(): MobileSession = MobileSession(
        user = AuthUser(id = "u1", email = "asha@example.com", name = "Asha Verma", mustChangePassword = false),
        role = "accountant",
        roleName = "Accountant",
        permissions = listOf("expenses.read", "expenses.process", "portal.self"),
        edition = "full",
        organisation = Organisation(id = "o1", name = "Cateye Demo"),
        companies = listOf(SessionCompany(id = "c1", name = "Cateye Demo Pvt Ltd")),
        companyId = "c1",
        employee = SessionEmployee(employeeId = "e1", code = "EMP-014", name = "Asha Verma"),
        isApprover = true,
    )
    /**
     * The four device registration calls accept any body or token and keep nothing.
     */
    override suspend fun registerMobileDevice(body: MobileDeviceRequest) = Unit
    override suspend fun unregisterMobileDevice(pushToken: String) = Unit
    override suspend fun registerDevice(body: DeviceRequest) = Unit
    override suspend fun unregisterDevice(pushToken: String) = Unit
    override suspend fun me(): PortalMe = PortalMe(
        employee = Employee(id = "e1", code = "EMP-014", name = "Asha Verma", designation = "Senior Accountant", department = "Finance"),
        companyId = "c1",
        companies = listOf(PortalCompany(companyId = "c1", companyName = "Cateye Demo Pvt Ltd", employeeCode = "EMP-014")),
        policy = policy,
    )

    /**
     * Summarises today from the in-memory punches plus the fixed policy, balances, latest
     * generated slip and the count of pending requests.
     */
    override suspend fun home(): Home {
        pause()
        // Rejected punches are left out of the checked-in and checked-out flags, yet the punches
        // field below still lists all of today's punches.
        val todays = punches.filter { it.day == today.toString() && it.status != "rejected" }
        return Home(
            today = today.toString(),
            weeklyOff = (today.dayOfWeek.value % 7) in policy.weeklyOffs,
            punches = punches.filter { it.day == today.toString() },
            checkedIn = todays.any { it.kind == "in" },
            checkedOut = todays.any { it.kind == "out" },
            wfhToday = "none",
            checks = policy.checks,
            shift = Shift(policy.shiftStart, policy.shiftEnd, policy.graceMinutes),
            leave = balances,
            latestPayslip = slips().first(),
            pendingRequests = requests.count { it.status == "pending" },
        )
    }

    /**
     * Records a punch for today, with a status worked out from the request's mode, offline flag
     * and location.
     */
    override suspend fun punch(body: PunchRequest): Punch {
        delay(600)
        // Retries are idempotent by clientId: a repeated clientId returns the stored punch and
        // adds nothing, so a resend after a timeout does not create a second punch.
        punches.firstOrNull { it.clientId == body.clientId }?.let { return it }
        // Wall-clock time is read in the IST zone constant, not the device's default zone.
        val now = LocalTime.now(IST)
        // Each condition adds one reason. Mode office and mode wfh always add one, so only another
        // mode with a location shared and not offline comes back approved.
        val reasons = buildList {
            if (body.mode == "office") add("No office network is set up")
            if (body.mode == "wfh") add("WFH not approved for this date")
            if (body.offline == true) add("recorded offline")
            if (body.lat == null) add("Location not shared")
        }
        // Any reason at all makes the punch pending, with result review.
        val status = if (reasons.isEmpty()) "approved" else "pending"
        // Lateness counts the minutes past 09:30 plus 15 minutes of grace, written as constants
        // equal to the policy's shiftStart and graceMinutes. An in punch at 10:00 gives 600 − 570
        // − 15 = 15, one at 09:40 gives 0, and out punches always get 0.
        val punch = Punch(
            id = UUID.randomUUID().toString(),
            day = today.toString(),
            kind = body.kind,
            time = now.format(DateTimeFormatter.ofPattern("HH:mm")),
            mode = body.mode,
            status = status,
            result = if (reasons.isEmpty()) "approved" else "review",
            reasons = reasons,
            accuracyM = body.accuracy,
            hasSelfie = body.selfie != null,
            lateMinutes = if (body.kind == "in") maxOf(0, (now.hour * 60 + now.minute) - (9 * 60 + 30) - 15) else 0,
            clientId = body.clientId,
        )
        // Appended at the end, so today's punches keep the order they were made in.
        punches.add(punch)
        return punch
    }

    /**
     * Builds one MonthDay for every calendar day of the month, combining generated history with
     * live punches and any matching leave or regularisation request.
     */
    override suspend fun attendance(month: String): AttendanceMonth {
        pause()
        // month must be in yyyy-MM form; anything else makes YearMonth.parse throw
        // DateTimeParseException rather than ApiException.
        val ym = YearMonth.parse(month)
        val days = (1..ym.lengthOfMonth()).map { d ->
            val date = ym.atDay(d)
            // Uses the same Sunday-as-0 mapping as home and the policy.
            val isOff = (date.dayOfWeek.value % 7) in policy.weeklyOffs
            val isFuture = date.isAfter(today)
            val dayIso = date.toString()
            val livePunches = punches.filter { it.day == dayIso }
            // Synthetic but plausible month history derived from the day number.
            val synthetic = when {
                // Weekly offs, future days and today get no generated punches, so today shows only
                // live ones.
                isOff || isFuture || date == today -> emptyList()
                // Days divisible by 11, the 11th and 22nd, get a single pending in punch. No day
                // up to 31 is a multiple of both 11 and 13, so the branch order never matters.
                d % 11 == 0 -> listOf(
                    Punch(id = "p$dayIso-in", day = dayIso, kind = "in", time = "09:41", mode = "office", status = "pending",
                        reasons = listOf("Network 203.0.113.2 is not an office network"), hasSelfie = true),
                ) // missed out → no "out" below
                // Days 13 and 26 stay empty. Every remaining day gets an approved in and out: day
                // 4 gives 09:24 and 18:34, and day 10 gives 09:52 with 7 late minutes and 18:30.
                // Days where d % 7 == 3 (3, 10, 17, 24, 31) are wfh.
                d % 13 == 0 -> emptyList() // absent
                else -> listOf(
                    Punch(id = "p$dayIso-in", day = dayIso, kind = "in", time = if (d % 5 == 0) "09:52" else "09:2${d % 10}",
                        mode = if (d % 7 == 3) "wfh" else "office", status = "approved", matchedLocation = "Head office",
                        hasSelfie = true, lateMinutes = if (d % 5 == 0) 7 else 0),
                    Punch(id = "p$dayIso-out", day = dayIso, kind = "out", time = "18:3${d % 10}",
                        mode = if (d % 7 == 3) "wfh" else "office", status = "approved"),
                )
            }
            // This local shadows the punches field for the rest of the loop body; generated
            // punches come before live ones.
            val punches = synthetic + livePunches
            // Finds the first pending or approved leave covering the day. yyyy-MM-dd strings
            // compare in date order. The !! rely on every leave request carrying both dates, which
            // the seed data and applyLeave do.
            val leaveReq = requests.firstOrNull {
                it.kind == "leave" && it.status in setOf("pending", "approved") &&
                    it.fromDate!! <= dayIso && it.toDate!! >= dayIso
            }
            // The leave label is the matching balance's code, or Leave when the type id matches no
            // balance. The regularisation field shows the status of the first non-cancelled
            // regularisation dated that day.
            MonthDay(
                date = dayIso,
                weeklyOff = isOff,
                future = isFuture,
                punches = punches,
                credit = when {
                    // With no approved in punch the credit is 0.0. An approved in plus an approved
                    // out gives 1.0, and an approved in alone gives 0.5. The 11th therefore scores
                    // 0.0, because its only punch is pending, and so does a day whose only in
                    // punch is a live office punch.
                    punches.filter { it.kind == "in" && it.status == "approved" }.isEmpty() -> 0.0
                    punches.any { it.kind == "out" && it.status == "approved" } -> 1.0
                    else -> 0.5
                },
                leave = leaveReq?.let { DayLeave(it.status, balances.find { b -> b.leaveTypeId == it.leaveTypeId }?.code ?: "Leave", it.halfDay) },
                regularisation = requests.firstOrNull { it.kind == "regularisation" && it.fromDate == dayIso && it.status != "cancelled" }?.status,
            )
        }
        return AttendanceMonth(month, days)
    }

    /**
     * Stores a pending regularisation for one day, with the requested times and mode in its
     * payload, at the head of requests so lists show newest first.
     */
    override suspend fun regularise(body: RegularisationRequest): PortalRequest {
        pause()
        // Whitespace is trimmed before the length check, so a reason of " ab " fails with 422.
        if (body.reason.trim().length < 3) throw ApiException(422, "validation_failed", "reason: String must contain at least 3 character(s)")
        return PortalRequest(
            id = UUID.randomUUID().toString(), kind = "regularisation", status = "pending",
            fromDate = body.date, toDate = body.date, halfDay = false, days = null,
            leaveTypeId = null, reason = body.reason,
            payload = buildJsonObject {
                put("inTime", body.inTime)
                put("outTime", body.outTime)
                put("mode", body.mode)
            },
            reviewNote = null,
            createdAt = today.toString(),
        ).also { requests.add(0, it) }
    }

    /**
     * Returns the financial-year start from Dates.fyStart, the fixed balances and only the
     * requests whose kind is leave.
     */
    override suspend fun leave(): LeaveOverview { pause(); return LeaveOverview(Dates.fyStart(today).toString(), balances, requests.filter { it.kind == "leave" }) }

    override suspend fun applyLeave(body: LeaveRequest): PortalRequest {
        pause()
        // Dates are compared as ISO strings, which sort like the dates; equal from and to dates
        // are allowed.
        if (body.to < body.from) throw ApiException(422, "validation_failed", "The end date is before the start date")
        // datesUntil excludes its end, hence plusDays(1): 2024-05-06 to 2024-05-08 counts as 3.0.
        // Weekly offs are counted too, and a half day is 0.5 whatever range is given.
        val span = if (body.halfDay) 0.5 else LocalDate.parse(body.from).datesUntil(LocalDate.parse(body.to).plusDays(1)).count().toDouble()
        return PortalRequest(
            id = UUID.randomUUID().toString(), kind = "leave", status = "pending",
            fromDate = body.from, toDate = body.to, halfDay = body.halfDay,
            days = span, leaveTypeId = body.leaveTypeId,
            reason = body.reason, payload = JsonObject(emptyMap()), reviewNote = null,
            createdAt = today.toString(),
        ).also { requests.add(0, it) }
    }

    override suspend fun applyWfh(body: WfhRequest): PortalRequest {
        pause()
        if (body.to < body.from) throw ApiException(422, "validation_failed", "The end date is before the start date")
        // Uses the same inclusive day count as applyLeave, without a half-day option.
        val span = LocalDate.parse(body.from).datesUntil(LocalDate.parse(body.to).plusDays(1)).count().toDouble()
        return PortalRequest(
            id = UUID.randomUUID().toString(), kind = "wfh", status = "pending",
            fromDate = body.from, toDate = body.to, halfDay = false, days = span,
            leaveTypeId = null, reason = body.reason, payload = JsonObject(emptyMap()), reviewNote = null,
            createdAt = today.toString(),
        ).also { requests.add(0, it) }
    }

    override suspend fun requests(kind: String?): List<PortalRequest> {
        pause()
        // kind may list several kinds separated by commas, such as leave,wfh; null returns every
        // request in stored order.
        return requests.filter { kind == null || it.kind in kind.split(',') }
    }

    override suspend fun cancelRequest(id: String): PortalRequest {
        pause()
        val idx = requests.indexOfFirst { it.id == id }
        if (idx < 0) throw ApiException(404, "not_found", "Request not found")
        // Only pending requests can be cancelled. An approved or already cancelled one raises 409,
        // with its current status in the message.
        if (requests[idx].status != "pending") throw ApiException(409, "conflict", "This request is already ${requests[idx].status}")
        // copy keeps the id and position, so the list order is unchanged.
        requests[idx] = requests[idx].copy(status = "cancelled")
        return requests[idx]
    }

    /**
     * Positional arguments supply fixed personal and bank details. The request list is read live
     * from the profile and home_location entries, so new change requests appear here at once.
     */
    override suspend fun profile(): Profile {
        pause()
        return Profile(
            "EMP-014", "Asha Verma", "F", "1992-07-14",
            "2021-04-05", "Senior Accountant", "Finance",
            "Gurugram", "asha@example.com", "98XXXXXX10",
            "Sector 45, Gurugram, Haryana", "XXXXXX234F",
            "XXXX XXXX 4821", "1012XXXX5678", "XXXX4421",
            "HDFC0001234", "HDFC Bank", "new",
            HomeLocationState(false, null),
            requests.filter { it.kind == "profile" || it.kind == "home_location" },
        )
    }

    override suspend fun profileRequest(body: ProfileChangeRequest): PortalRequest {
        pause()
        // Only non-null fields go into changes, so a body with every field null builds an empty
        // object and is rejected with 422 below.
        val changes = buildJsonObject {
            body.bankAccount?.let { put("bankAccount", it) }
            body.ifsc?.let { put("ifsc", it) }
            body.bankName?.let { put("bankName", it) }
            body.phone?.let { put("phone", it) }
            body.address?.let { put("address", it) }
        }
        if (changes.isEmpty()) throw ApiException(422, "validation_failed", "Change at least one field")
        return PortalRequest(
            id = UUID.randomUUID().toString(), kind = "profile", status = "pending",
            fromDate = null, toDate = null, halfDay = false, days = null, leaveTypeId = null,
            reason = body.reason,
            payload = buildJsonObject { put("changes", changes) },
            reviewNote = null,
            createdAt = today.toString(),
        ).also { requests.add(0, it) }
    }

    /**
     * Stores the coordinates as given, without validation; profile then lists the request.
     */
    override suspend fun homeLocation(body: HomeLocationRequest): PortalRequest {
        pause()
        return PortalRequest(
            id = UUID.randomUUID().toString(), kind = "home_location", status = "pending",
            fromDate = null, toDate = null, halfDay = false, days = null, leaveTypeId = null,
            reason = body.reason,
            payload = buildJsonObject { put("lat", body.lat); put("lng", body.lng) },
            reviewNote = null,
            createdAt = today.toString(),
        ).also { requests.add(0, it) }
    }

    override suspend fun payslips(): List<SlipSummary> { pause(); return slips() }

    /**
     * runId is ignored, so every month shows the same breakdown. The second figure on each line is
     * six times the first, e.g. 41_250_00 × 6 = 2_47_500_00. The lines add up to the totals:
     * 41_250_00 + 20_625_00 + 20_625_00 = 82_500_00, and 4_950_00 + 200_00 + 8_900_00 = 14_050_00.
     */
    override suspend fun payslip(runId: String): PayslipDetail {
        pause()
        return PayslipDetail(
            earnings = listOf(
                SlipLine("Basic", 41_250_00, 2_47_500_00),
                SlipLine("HRA", 20_625_00, 1_23_750_00),
                SlipLine("Special allowance", 20_625_00, 1_23_750_00),
            ),
            deductions = listOf(
                SlipLine("Provident fund", 4_950_00, 29_700_00),
                SlipLine("Professional tax", 200_00, 1_200_00),
                SlipLine("Income tax (TDS)", 8_900_00, 53_400_00),
            ),
            totals = SlipTotals(82_500_00, 0, 14_050_00, 68_450_00),
            attendance = SlipAttendance(30.0, 30.0, 0.0),
        )
    }

    /**
     * Returns at once with no delay, and uses runId only in the file name, e.g.
     * payslip-run-2024-06.pdf. ISO-8859-1 turns each character into exactly one byte.
     */
    override suspend fun payslipPdf(runId: String): FileDownload {
        // For the demo, return a trivially valid PDF.
        val bytes = (
            "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
                "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n" +
                "4 0 obj<</Length 44>>stream\nBT /F1 18 Tf 40 70 Td (Demo payslip) Tj ET\nendstream endobj\n" +
                "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
            ).toByteArray(Charsets.ISO_8859_1)
        return FileDownload(bytes, "payslip-$runId.pdf", "application/pdf")
    }

    /**
     * Builds a statement for the financial year starting at fyStart from whichever generated slips
     * fall inside it.
     */
    override suspend fun taxStatement(fyStart: String): TaxStatement {
        pause()
        val start = LocalDate.parse(fyStart)
        val end = start.plusYears(1).toString()
        // Month strings compare as ISO dates: with fyStart 2024-04-01, the window runs from
        // 2024-04-01 inclusive to 2025-04-01 exclusive. slips() lists newest first, so reversed
        // puts the months oldest first. A year outside the last six months yields no months and
        // zero totals.
        val months = slips().filter { it.month >= start.toString() && it.month < end }.reversed()
        // taxYear joins the start year with the last two digits of the next year, so 2024 gives
        // 2024-25. The computation figures are fixed and do not follow the summed totals.
        return TaxStatement(
            fyStart = fyStart,
            months = months,
            totals = Totals(
                gross = months.sumOf { it.gross },
                deductions = months.sumOf { it.deductions },
                netPay = months.sumOf { it.netPay },
            ),
            tax = TaxPartB(
                form = "Form 16",
                taxYear = "${start.year}-${(start.year + 1) % 100}",
                computation = TaxComputation(
                    totalTax = 1_06_08_000,
                    lines = listOf(
                        TaxLine("Gross salary", 9_90_000_00),
                        TaxLine("Standard deduction", -75_000_00),
                        TaxLine("Taxable income", 9_15_000_00),
                        TaxLine("Tax on total income", 1_02_000_00),
                        TaxLine("Health & education cess", 4_080_00),
                    ),
                ),
                tdsDeducted = 53_40_000,
                balance = 52_680_00,
            ),
        )
    }

    /**
     * Mutable and replaced wholesale by saveDeclarations; one set of values serves every fyStart.
     */
    private var declarationValues: JsonObject = buildJsonObject {
        put("sec80C", 1_50_000_00) // ₹1,50,000
        put("sec80D", 25_000_00)
        put("rentPaid", 2_40_000_00) // ₹2,40,000
        put("metro", true)
    }

    /**
     * Seeded with one proof; addProof appends to it and deleteProof removes by id.
     */
    private val proofs = mutableListOf(
        Proof("pf1", section = "80C", fileName = "ppf-statement.pdf", mime = "application/pdf", bytes = 182_000, createdAt = null),
    )

    override suspend fun declarations(fyStart: String): Declaration {
        pause()
        // proofs.toList() hands out a new list, so later adds and deletes leave a Declaration
        // already returned unchanged.
        return Declaration(fyStart, taxRegime = "new", values = declarationValues, verified = false, updatedAt = null, proofs = proofs.toList())
    }

    override suspend fun saveDeclarations(body: DeclarationSave): Declaration {
        pause()
        // Replaces every value, so keys missing from body.values are dropped, then reads back
        // through declarations to return the saved state.
        declarationValues = body.values
        return declarations(body.fyStart)
    }

    override suspend fun addProof(body: ProofUpload): Proof {
        pause()
        // Estimates the decoded size from the base64 text after the first comma; with no comma,
        // the whole string counts. Every four characters decode to three bytes, so 1,398,104
        // characters give 1,048,578 bytes, just over the limit.
        val size = body.data.substringAfter(',').length * 3L / 4L
        // The message reports the size in whole KB by integer division, so 1,048,578 bytes shows
        // as 1024 KB.
        if (size > 1_048_576) throw ApiException(413, "too_large", "The file is ${size / 1024} KB; the limit is 1024 KB")
        // mime and createdAt stay null, and only the computed size is kept, not the uploaded data.
        return Proof(UUID.randomUUID().toString(), body.section, body.fileName, null, size, null)
            .also { proofs.add(it) }
    }

    /**
     * Returns the same placeholder bytes for every id; only fileName is passed through.
     */
    override suspend fun proof(id: String, fileName: String): FileDownload {
        val bytes = MINIMAL_PDF.toByteArray(Charsets.ISO_8859_1)
        return FileDownload(bytes, fileName, "application/pdf")
    }

    /**
     * An unknown id removes nothing and raises no error.
     */
    override suspend fun deleteProof(id: String) { proofs.removeAll { it.id == id } }

    /**
     * Holds the placeholder PDF text that proof returns for every download.
     */
    private companion object {
        // Minimal valid single-page PDF.
        val MINIMAL_PDF =
            "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
                "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n" +
                "4 0 obj<</Length 44>>stream\nBT /F1 18 Tf 40 70 Td (Demo payslip) Tj ET\nendstream endobj\n" +
                "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
