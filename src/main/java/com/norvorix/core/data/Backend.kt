/*
 * Declares every call the app makes to its backend as a suspend function, so each must be invoked
 * from a coroutine. Leave, WFH, regularisation, home-location and profile-change submissions all
 * return a PortalRequest, the same type that requests lists and cancelRequest returns. Payslip
 * PDFs and proofs both come back as FileDownload. Declarations are read by financial-year start
 * and saved through a DeclarationSave, with both calls yielding a Declaration.
 */
package com.norvorix.core.data

import com.norvorix.core.data.remote.AppConfig
import com.norvorix.core.data.remote.AttendanceMonth
import com.norvorix.core.data.remote.AuthMe
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.DeclarationSave
import com.norvorix.core.data.remote.DeviceRequest
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.Home
import com.norvorix.core.data.remote.HomeLocationRequest
import com.norvorix.core.data.remote.LeaveOverview
import com.norvorix.core.data.remote.LeaveRequest
import com.norvorix.core.data.remote.MobileDeviceRequest
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.data.remote.PayslipDetail
import com.norvorix.core.data.remote.PortalMe
import com.norvorix.core.data.remote.PortalRequest
import com.norvorix.core.data.remote.Profile
import com.norvorix.core.data.remote.ProfileChangeRequest
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.data.remote.ProofUpload
import com.norvorix.core.data.remote.Punch
import com.norvorix.core.data.remote.PunchRequest
import com.norvorix.core.data.remote.RegularisationRequest
import com.norvorix.core.data.remote.SignInResponse
import com.norvorix.core.data.remote.SlipSummary
import com.norvorix.core.data.remote.TaxStatement
import com.norvorix.core.data.remote.WfhRequest

/**
 * What the app needs from a backend: the employee-facing surface.
 */
interface Backend {
    // ── Identity & session ────────────────────────────────────────────────────────────────────
    suspend fun appConfig(): AppConfig

    /**
     * Besides credentials, sign-in sends the device name and app version, and the result type
     * differs from authMe's.
     */
    suspend fun signIn(
        email: String,
        password: String,
        deviceName: String,
        appVersion: String,
    ): SignInResponse

    suspend fun authMe(): AuthMe

    suspend fun signOut()

    /**
     * Returns Unit, so completion is the only outcome a caller receives.
     */
    suspend fun changePassword(
        current: String,
        new: String,
    )

    suspend fun mobileSession(): MobileSession

    // ── Mobile device registry ────────────────────────────────────────────────────────────────
    suspend fun registerMobileDevice(body: MobileDeviceRequest)

    /**
     * Removal is keyed by push token alone, not by the MobileDeviceRequest body used to register.
     */
    suspend fun unregisterMobileDevice(pushToken: String)

    // ── Identity on file ──────────────────────────────────────────────────────────────────────
    suspend fun me(): PortalMe

    suspend fun profile(): Profile

    // ── Home ──────────────────────────────────────────────────────────────────────────────────
    suspend fun home(): Home

    suspend fun punch(body: PunchRequest): Punch

    suspend fun homeLocation(body: HomeLocationRequest): PortalRequest

    // ── Attendance ────────────────────────────────────────────────────────────────────────────
    suspend fun attendance(month: String): AttendanceMonth

    // ── Leave ─────────────────────────────────────────────────────────────────────────────────
    suspend fun leave(): LeaveOverview

    suspend fun applyLeave(body: LeaveRequest): PortalRequest

    /**
     * kind defaults to null, so requests() can be called with no argument.
     */
    suspend fun requests(kind: String? = null): List<PortalRequest>

    /**
     * Returns a PortalRequest rather than Unit, unlike signOut or deleteProof.
     */
    suspend fun cancelRequest(id: String): PortalRequest

    // ── Requests ──────────────────────────────────────────────────────────────────────────────
    suspend fun applyWfh(body: WfhRequest): PortalRequest

    suspend fun regularise(body: RegularisationRequest): PortalRequest

    suspend fun profileRequest(body: ProfileChangeRequest): PortalRequest

    // ── Pay ───────────────────────────────────────────────────────────────────────────────────
    suspend fun payslips(): List<SlipSummary>

    /**
     * Detail and PDF (next call) take the same runId string.
     */
    suspend fun payslip(runId: String): PayslipDetail

    suspend fun payslipPdf(runId: String): FileDownload

    /**
     * Takes the year's start as a String, while Dates.fyStart yields a LocalDate, so callers
     * convert before calling.
     */
    suspend fun taxStatement(fyStart: String): TaxStatement

    // ── Declarations · proofs ─────────────────────────────────────────────────────────────────
    /** A financial year's declarations, keyed by the year's start date. */
    suspend fun declarations(fyStart: String): Declaration

    /**
     * Returns the same Declaration type as declarations(fyStart), so a save result can stand in
     * for a reload.
     */
    suspend fun saveDeclarations(body: DeclarationSave): Declaration

    suspend fun addProof(body: ProofUpload): Proof

    /**
     * Needs a fileName alongside the id, unlike deleteProof, which takes only the id.
     */
    suspend fun proof(
        id: String,
        fileName: String,
    ): FileDownload

    suspend fun deleteProof(id: String)

    // ── Push ──────────────────────────────────────────────────────────────────────────────────
    suspend fun registerDevice(body: DeviceRequest)

    /**
     * A second push registry beside the mobile-device one; both unregister by push token only.
     */
    suspend fun unregisterDevice(pushToken: String)
}
