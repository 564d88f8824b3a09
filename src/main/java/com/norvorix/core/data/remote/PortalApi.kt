/*
 * Declares the portal's HTTP endpoints for Retrofit as suspend functions, so each call runs inside
 * a coroutine and its path resolves against the Retrofit base URL. Methods that return a model
 * type get the body deserialized and throw on a non-2xx status. Methods that return
 * Response<ResponseBody> hand the status and raw bytes back for the caller to check. The two
 * @Streaming downloads leave the body unbuffered, so callers must read it and then close it.
 */
package com.norvorix.core.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** The `/api` surface the portal talks to. */
interface PortalApi {
    @GET("api/mobile/session")
    suspend fun mobileSession(): MobileSession

    @GET("api/portal/me")
    suspend fun me(): PortalMe

    @GET("api/portal/app-config")
    suspend fun appConfig(): AppConfig

    @GET("api/portal/home")
    suspend fun home(): Home

    @GET("api/portal/profile")
    suspend fun profile(): Profile

    @POST("api/portal/profile-requests")
    suspend fun profileRequest(@Body body: ProfileChangeRequest): PortalRequest

    /**
     * The month filter is sent as a plain string query, and its format is not checked here.
     */
    @GET("api/portal/attendance")
    suspend fun attendance(@Query("month") month: String): AttendanceMonth

    @POST("api/portal/punch")
    suspend fun punch(@Body body: PunchRequest): Punch

    @GET("api/portal/leave")
    suspend fun leave(): LeaveOverview

    @GET("api/portal/requests")
    suspend fun requests(
        @Query("kind") kind: String? = null,
        @Query("status") status: String? = null,
    ): List<PortalRequest>

    @POST("api/portal/wfh")
    suspend fun applyWfh(@Body body: WfhRequest): PortalRequest

    @POST("api/portal/leave")
    suspend fun applyLeave(@Body body: LeaveRequest): PortalRequest

    @POST("api/portal/regularisations")
    suspend fun regularise(@Body body: RegularisationRequest): PortalRequest

    /**
     * Cancel is a POST on the request's own path and returns the resulting PortalRequest.
     */
    @POST("api/portal/requests/{id}/cancel")
    suspend fun cancelRequest(@Path("id") id: String): PortalRequest

    @GET("api/portal/payslips")
    suspend fun payslips(): List<SlipSummary>

    /**
     * The Kotlin parameter is runId, but it fills the {id} path segment, which Retrofit
     * URL-encodes.
     */
    @GET("api/portal/payslips/{id}")
    suspend fun payslip(@Path("id") runId: String): PayslipDetail

    @GET("api/portal/tax-statement")
    suspend fun taxStatement(@Query("fyStart") fyStart: String): TaxStatement

    // Tax-declaration cycle.
    @GET("api/portal/declarations")
    suspend fun declarations(@Query("fyStart") fyStart: String): Declaration

    @PUT("api/portal/declarations")
    suspend fun saveDeclarations(@Body body: DeclarationSave): Declaration

    // Proof evidence — downloads are streamed raw as `Response<ResponseBody>`.
    @POST("api/portal/declarations/proofs")
    suspend fun addProof(@Body body: ProofUpload): Proof

    /**
     * Because the return type is Response, an HTTP error does not throw, so check isSuccessful
     * before reading the streamed body.
     */
    @GET("api/portal/declarations/proofs/{id}")
    @Streaming
    suspend fun proof(@Path("id") id: String): Response<ResponseBody>

    @DELETE("api/portal/declarations/proofs/{id}")
    suspend fun deleteProof(@Path("id") id: String): Ok

    // Payslip PDF download — raw binary, same `Response<ResponseBody>` shape as proofs.
    @GET("api/portal/payslips/{id}/pdf")
    @Streaming
    suspend fun payslipPdf(@Path("id") runId: String): Response<ResponseBody>

    // Portal (employee) auth.
    @POST("api/auth/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ResponseBody>

    // Portal whoami.
    @GET("api/auth/me")
    suspend fun authMe(): AuthMe

    // Push device registration.
    @POST("api/portal/devices")
    suspend fun registerDevice(@Body body: DeviceRequest): Response<ResponseBody>

    /**
     * The device token goes into the path, so Retrofit percent-encodes any reserved characters in
     * it.
     */
    @DELETE("api/portal/devices/{token}")
    suspend fun unregisterDevice(@Path("token") token: String): Response<ResponseBody>

    // Mobile device registration.
    @POST("api/mobile/devices")
    suspend fun registerMobileDevice(@Body body: MobileDeviceRequest): Response<ResponseBody>

    @DELETE("api/mobile/devices/{token}")
    suspend fun unregisterMobileDevice(@Path("token") token: String): Response<ResponseBody>

    // Home-location request.
    @POST("api/portal/home-location")
    suspend fun homeLocation(@Body body: HomeLocationRequest): PortalRequest

    // Mobile sign-in.
    @POST("api/auth/mobile/signin")
    suspend fun signIn(@Body body: SignInRequest): SignInResponse

    /**
     * Sends no body, and the raw Response lets the caller inspect the status instead of getting an
     * exception.
     */
    @POST("api/auth/signout")
    suspend fun signOut(): Response<ResponseBody>
}
