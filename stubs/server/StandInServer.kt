/*
 * Stand-in for the company's server (not the real one, which can't be had here). It answers the
 * endpoints of PortalApi and ExpenseApi on this machine by handing each call to the app's own demo
 * rules (DemoBackend / DemoExpenseBackend), one pair per account, and keeps only what a server
 * alone decides: the accounts in accounts.json, the bearer tokens it issues, and uploaded receipt files.
 */
package stubs.server

import com.norvorix.core.data.DemoBackend
import com.norvorix.core.data.remote.ApiErrorBody
import com.norvorix.core.data.remote.ApiErrorDetail
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.AuthUser
import com.norvorix.core.data.remote.ChangePasswordRequest
import com.norvorix.core.data.remote.Checks
import com.norvorix.core.data.remote.ConfigCompany
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.PortalApi
import com.norvorix.core.data.remote.SignInRequest
import com.norvorix.core.data.remote.SignInResponse
import com.norvorix.core.data.remote.appJson
import com.norvorix.feature.expenses.data.DemoExpenseBackend
import com.norvorix.feature.expenses.data.ExpenseApi
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** accounts.json: the minimum app version and the accounts that may sign in. */
@Serializable
data class Accounts(val minAppVersion: String = "1.0.0", val accounts: List<Account> = emptyList())

@Serializable
data class Account(
    val email: String,
    val password: String,
    val name: String,
    val mustChangePassword: Boolean = false,
    val companies: List<ConfigCompany>,
    val isApprover: Boolean = false,
    val permissions: List<String> = emptyList(),
    val checks: Checks = Checks(),
    val portalDisabled: Boolean = false,
)

/** The stand-in server; [accountsFile] is read again on every call, so edits apply at once. */
class StandInServer(private val accountsFile: File) : Dispatcher() {
    private var http: MockWebServer? = null
    private val tokens = ConcurrentHashMap<String, String>()
    private val passwords = ConcurrentHashMap<String, String>()
    private val demos = ConcurrentHashMap<String, Pair<DemoBackend, DemoExpenseBackend>>()
    /** Receipt files the app uploaded, by receipt id. */
    val files = ConcurrentHashMap<String, FileDownload>()

    /**
     * Starts answering on [port] (0 = a free one picked here, so that MockWebServer binds it with address
     * reuse and a restart on the same port isn't refused) and returns the address to give the app.
     */
    fun start(port: Int = 0): String {
        val free = if (port == 0) java.net.ServerSocket(0).use { it.localPort } else port
        val server = MockWebServer().also { it.dispatcher = this; it.start(free) }
        http = server
        return server.url("/").toString()
    }

    fun stop() {
        http?.shutdown()
        http = null
    }

    /** Ends every signed-in session, as a server does when it revokes tokens. */
    fun revokeAll() = tokens.clear()

    private fun accounts(): Accounts = appJson.decodeFromString(Accounts.serializer(), accountsFile.readText())

    fun minAppVersion(): String = accounts().minAppVersion

    fun mustChange(a: Account): Boolean = a.mustChangePassword && !passwords.containsKey(a.email)

    fun user(a: Account) = AuthUser(id = a.email, email = a.email, name = a.name, mustChangePassword = mustChange(a))

    fun signIn(body: SignInRequest): SignInResponse {
        val a = accounts().accounts.firstOrNull { it.email.equals(body.email, ignoreCase = true) }
        if (a == null || (passwords[a.email] ?: a.password) != body.password) {
            throw ApiException(401, "invalid_credentials", "The email or password is wrong.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = a.email
        return SignInResponse(token = token, mustChangePassword = mustChange(a), user = user(a), role = "employee")
    }

    fun changePassword(a: Account, body: ChangePasswordRequest) {
        if ((passwords[a.email] ?: a.password) != body.currentPassword) {
            throw ApiException(422, "wrong_password", "The current password is wrong.")
        }
        if (body.newPassword.length < 8) throw ApiException(422, "weak_password", "The new password needs at least 8 characters.")
        passwords[a.email] = body.newPassword
    }

    fun signOut(token: String) = tokens.remove(token)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        val body = request.body.readUtf8()
        if (url.pathSegments.joinToString("/") == "api/auth/mobile/signin") {
            json(SignInResponse.serializer(), signIn(appJson.decodeFromString(SignInRequest.serializer(), body)))
        } else {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            val email = token?.let { tokens[it] } ?: throw ApiException(401, "unauthorized", "Your session has ended. Please sign in again.")
            val account = accounts().accounts.first { it.email == email }
            if (account.portalDisabled) {
                throw ApiException(403, "portal_disabled", "Your employee portal access is not active. Contact your payroll team.")
            }
            val (portal, expenses) = demos.getOrPut(email) { DemoBackend() to DemoExpenseBackend() }
            val expense = url.pathSegments.take(3) == listOf("api", "portal", "expenses") || url.pathSegments.take(2) == listOf("api", "expenses")
            if (expense) call(ExpenseStandIn(expenses, files), ExpenseApi::class.java, request.method!!, url, body)
            else call(PortalStandIn(this, token!!, account, request.getHeader("x-company-id"), portal), PortalApi::class.java, request.method!!, url, body)
        }
    } catch (e: ApiException) {
        json(ApiErrorBody.serializer(), ApiErrorBody(ApiErrorDetail(e.code, e.message))).setResponseCode(e.status ?: 422)
    }

    private fun <T> json(serializer: kotlinx.serialization.KSerializer<T>, value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(appJson.encodeToString(serializer, value))

    /** Each API's Retrofit routes, read once; a route with fewer path values is tried first. */
    private val routes = listOf(PortalApi::class.java, ExpenseApi::class.java).associateWith { api ->
        api.methods.mapNotNull { m -> route(m)?.let { m to it } }.sortedBy { (_, r) -> r.second.count { it.startsWith("{") } }
    }

    /** Runs the method of [api] whose Retrofit annotation matches the request on [impl], and writes its answer. */
    private fun call(impl: Any, api: Class<*>, verb: String, url: HttpUrl, body: String): MockResponse {
        for ((m, r) in routes.getValue(api)) {
            if (r.first != verb || r.second.size != url.pathSegments.size) continue
            if (r.second.zip(url.pathSegments).any { (p, s) -> !p.startsWith("{") && p != s }) continue
            val vars = r.second.zip(url.pathSegments).filter { it.first.startsWith("{") }.associate { it.first.trim('{', '}') to it.second }
            val args = m.parameterAnnotations.dropLast(1).mapIndexed { i, a ->
                when (val kind = a.first { it is Path || it is Query || it is Body }) {
                    is Path -> vars.getValue(kind.value)
                    is Query -> url.queryParameter(kind.value)
                    else -> appJson.decodeFromString(serializer(m.genericParameterTypes[i]), body)
                }
            }
            val result = runBlocking {
                suspendCoroutineUninterceptedOrReturn<Any?> { cont ->
                    try { m.invoke(impl, *args.toTypedArray(), cont) } catch (e: InvocationTargetException) { throw e.targetException }
                }
            }
            if (result is Response<*>) {
                val file = result.body() as ResponseBody?
                return MockResponse().setResponseCode(result.code()).setHeaders(result.headers())
                    .setHeader("Content-Type", file?.contentType()?.toString() ?: "application/json")
                    .setBody(Buffer().write(file?.bytes() ?: "{}".toByteArray()))
            }
            val type = ((m.genericParameterTypes.last() as ParameterizedType).actualTypeArguments[0] as WildcardType).lowerBounds[0]
            return json(serializer(type), result!!)
        }
        throw ApiException(404, "not_found", "No such endpoint: $verb ${url.encodedPath}")
    }

    private fun route(m: Method): Pair<String, List<String>>? = m.annotations.firstNotNullOfOrNull { a ->
        when (a) {
            is GET -> "GET" to a.value
            is POST -> "POST" to a.value
            is PUT -> "PUT" to a.value
            is PATCH -> "PATCH" to a.value
            is DELETE -> "DELETE" to a.value
            else -> null
        }
    }?.let { (verb, path) -> verb to path.split('/') }
}

/** An empty 200 answer, for the calls whose body the app discards. */
fun done(): Response<ResponseBody> = Response.success("{}".toResponseBody("application/json".toMediaType()))

/** A file answer, named as the app reads it from Content-Disposition. */
fun file(f: FileDownload): Response<ResponseBody> = Response.success(
    f.bytes.toResponseBody(f.mime.toMediaType()),
    okhttp3.Headers.headersOf("Content-Disposition", "attachment; filename=\"${f.fileName}\""),
)

/** Starts the stand-in: `[port] [accounts file]`, by default 8080 and stubs/server/accounts.json. */
fun main(args: Array<String>) {
    val server = StandInServer(File(args.getOrNull(1) ?: "stubs/server/accounts.json"))
    val url = server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in server at $url (point the app's Server settings here). Ctrl-C stops it.")
    Thread.currentThread().join()
}
