/*
 * Implements Backend by forwarding every operation to a Retrofit PortalApi built once from the
 * given base URL and OkHttp client, with JSON converted by appJson. Each override goes through one
 * of three wrappers. `call` returns the decoded result and maps thrown failures to ApiException.
 * `ok` also checks the HTTP status and discards the body. `file` checks the status, reads raw
 * bytes, and derives a file name and MIME type.
 */
package com.norvorix.core.data.remote

import com.norvorix.core.data.Backend
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** `Backend` over Retrofit + OkHttp + kotlinx.serialization. */
internal class RemoteBackend(
    baseUrl: String,
    client: OkHttpClient,
) : Backend {

    private val api: PortalApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PortalApi::class.java)

    /** Run a call, translating any transport failure into an `ApiException`. */
    private suspend fun <T> call(block: suspend PortalApi.() -> T): T = try {
        // Runs the lambda with `api` as its receiver, so overrides can call PortalApi methods by
        // bare name.
        block(api)
    } catch (c: CancellationException) {
        // Cancellation is rethrown untouched so coroutine cancellation keeps propagating instead
        // of surfacing as an ApiException.
        throw c
    } catch (t: Throwable) {
        // Every other throwable, including ApiException or error types, is converted through
        // toApiException.
        throw t.toApiException()
    }

    /** A call whose body is discarded: map HTTP errors, close the body. */
    private suspend fun ok(block: suspend PortalApi.() -> Response<ResponseBody>) {
        val res = call(block)
        // A non-2xx status becomes an HTTP ApiException. The error body is read best-effort, so a
        // failure while reading it gives null rather than hiding the status code.
        if (!res.isSuccessful) throw ApiException.fromHttp(res.code(), runCatching { res.errorBody()?.string() }.getOrNull())
        // The success body is unused, so it is closed here to release the underlying connection.
        res.body()?.close()
    }

    /** A file call: read the bytes off the network thread; map `Content-Disposition` + type. */
    private suspend fun file(
        fallbackName: String,
        block: suspend PortalApi.() -> Response<ResponseBody>,
    ): FileDownload {
        val res = call(block)
        if (!res.isSuccessful) throw ApiException.fromHttp(res.code(), runCatching { res.errorBody()?.string() }.getOrNull())
        // A successful response with a null body is reported as an "empty" ApiException carrying
        // the response code.
        val body = res.body() ?: throw ApiException(res.code(), "empty", "The server sent an empty file.")
        return try {
            // body.bytes() blocks while it reads the stream, so it runs on Dispatchers.IO.
            val bytes = withContext(Dispatchers.IO) { body.bytes() }
            val disp = res.headers()["content-disposition"].orEmpty()
            // For `attachment; filename="slip.pdf"` this yields slip.pdf. A missing header becomes
            // "", which does not match, so fallbackName is used.
            val name = Regex("""filename="?([^";]+)"?""").find(disp)?.groupValues?.get(1) ?: fallbackName
            // Only type/subtype is kept, so "application/pdf; charset=binary" becomes
            // "application/pdf".
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream"
            FileDownload(bytes, name, mime)
        } catch (e: IOException) {
            // Read failures while consuming the body are reported as network errors.
            throw ApiException.network(e)
        }
    }

    // Auth
    override suspend fun signIn(email: String, password: String, deviceName: String, appVersion: String) =
        call { signIn(SignInRequest(email = email, password = password, deviceName = deviceName, appVersion = appVersion)) }
    /**
     * These calls use ok because the server's reply body carries nothing the caller needs.
     */
    override suspend fun changePassword(current: String, new: String) =
        ok { changePassword(ChangePasswordRequest(current, new)) }
    override suspend fun authMe() = call { authMe() }
    override suspend fun signOut() = ok { signOut() }
    override suspend fun mobileSession() = call { mobileSession() }

    // Push
    override suspend fun registerMobileDevice(body: MobileDeviceRequest) =
        ok { registerMobileDevice(body) }
    override suspend fun unregisterMobileDevice(pushToken: String) =
        ok { unregisterMobileDevice(pushToken) }

    override suspend fun appConfig() = call { appConfig() }
    override suspend fun registerDevice(body: DeviceRequest) = ok { registerDevice(body) }
    override suspend fun unregisterDevice(pushToken: String) =
        ok { unregisterDevice(pushToken) }

    // Swipe
    override suspend fun me() = call { me() }
    override suspend fun home() = call { home() }
    override suspend fun punch(body: PunchRequest) = call { punch(body) }
    override suspend fun attendance(month: String) = call { attendance(month) }
    override suspend fun regularise(body: RegularisationRequest) = call { regularise(body) }
    override suspend fun leave() = call { leave() }
    override suspend fun applyLeave(body: LeaveRequest) = call { applyLeave(body) }
    override suspend fun applyWfh(body: WfhRequest) = call { applyWfh(body) }
    override suspend fun requests(kind: String?) = call { requests(kind) }
    override suspend fun cancelRequest(id: String) = call { cancelRequest(id) }
    override suspend fun profile() = call { profile() }
    override suspend fun profileRequest(body: ProfileChangeRequest) = call { profileRequest(body) }
    override suspend fun homeLocation(body: HomeLocationRequest) = call { homeLocation(body) }
    override suspend fun payslips() = call { payslips() }
    override suspend fun payslip(runId: String) = call { payslip(runId) }
    /**
     * The fallback name is built from the run id, so run "r7" downloads as payslip-r7.pdf when no
     * Content-Disposition name is sent.
     */
    override suspend fun payslipPdf(runId: String) = file("payslip-$runId.pdf") { payslipPdf(runId) }

    // Invest
    override suspend fun taxStatement(fyStart: String) = call { taxStatement(fyStart) }
    override suspend fun declarations(fyStart: String) = call { declarations(fyStart) }
    override suspend fun saveDeclarations(body: DeclarationSave) = call { saveDeclarations(body) }
    override suspend fun addProof(body: ProofUpload): Proof = call { addProof(body) }
    /**
     * The caller's fileName serves only as the fallback when the response gives no filename.
     */
    override suspend fun proof(id: String, fileName: String) = file(fileName) { proof(id) }
    /**
     * Goes through call rather than ok, and drops the returned value, so this method returns Unit.
     */
    override suspend fun deleteProof(id: String) {
        call { deleteProof(id) }
    }
}
