/*
 * Stand-in server, portal side: PortalApi answered for one signed-in [account] by the app's own
 * DemoBackend rules, with what the server alone decides (who the user is, their companies, the
 * minimum version, the attendance checks) taken from the stand-in's accounts file.
 */
package stubs.server

import com.norvorix.core.data.DemoBackend
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.ChangePasswordRequest
import com.norvorix.core.data.remote.DeclarationSave
import com.norvorix.core.data.remote.DeviceRequest
import com.norvorix.core.data.remote.HomeLocationRequest
import com.norvorix.core.data.remote.LeaveRequest
import com.norvorix.core.data.remote.MobileDeviceRequest
import com.norvorix.core.data.remote.Ok
import com.norvorix.core.data.remote.PlatformVersions
import com.norvorix.core.data.remote.PortalApi
import com.norvorix.core.data.remote.PortalCompany
import com.norvorix.core.data.remote.ProfileChangeRequest
import com.norvorix.core.data.remote.ProofUpload
import com.norvorix.core.data.remote.PunchRequest
import com.norvorix.core.data.remote.RegularisationRequest
import com.norvorix.core.data.remote.SessionCompany
import com.norvorix.core.data.remote.SignInRequest
import com.norvorix.core.data.remote.WfhRequest

internal class PortalStandIn(
    private val server: StandInServer,
    private val token: String,
    private val account: Account,
    companyId: String?,
    private val demo: DemoBackend,
) : PortalApi {
    private val company = account.companies.firstOrNull { it.id == companyId } ?: account.companies.first()

    override suspend fun mobileSession() = demo.mobileSession().copy(
        user = server.user(account), permissions = account.permissions, isApprover = account.isApprover,
        companies = account.companies.map { SessionCompany(it.id, it.name) }, companyId = company.id,
    )
    override suspend fun me() = demo.me().let {
        it.copy(
            employee = it.employee.copy(name = account.name, code = company.employeeCode), companyId = company.id,
            companies = account.companies.map { c -> PortalCompany(c.id, c.name, c.employeeCode) }, policy = it.policy.copy(checks = account.checks),
        )
    }
    override suspend fun appConfig() = demo.appConfig().let {
        val min = server.minAppVersion()
        it.copy(minAppVersion = PlatformVersions(min, min), companies = account.companies, policy = it.policy.copy(checks = account.checks))
    }
    override suspend fun home() = demo.home().copy(checks = account.checks)
    override suspend fun profile() = demo.profile().copy(name = account.name, email = account.email, code = company.employeeCode)
    override suspend fun profileRequest(body: ProfileChangeRequest) = demo.profileRequest(body)
    override suspend fun attendance(month: String) = demo.attendance(month)
    override suspend fun punch(body: PunchRequest) =
        if (account.checks.selfie && body.selfie == null) throw ApiException(422, "selfie_required", "A selfie is needed to check in.")
        else demo.punch(body)
    override suspend fun leave() = demo.leave()
    override suspend fun requests(kind: String?, status: String?) = demo.requests(kind).filter { status == null || it.status == status }
    override suspend fun applyWfh(body: WfhRequest) = demo.applyWfh(body)
    override suspend fun applyLeave(body: LeaveRequest) = demo.applyLeave(body)
    override suspend fun regularise(body: RegularisationRequest) = demo.regularise(body)
    override suspend fun cancelRequest(id: String) = demo.cancelRequest(id)
    override suspend fun payslips() = demo.payslips()
    override suspend fun payslip(runId: String) = demo.payslip(runId)
    override suspend fun taxStatement(fyStart: String) = demo.taxStatement(fyStart)
    override suspend fun declarations(fyStart: String) = demo.declarations(fyStart)
    override suspend fun saveDeclarations(body: DeclarationSave) = demo.saveDeclarations(body)
    override suspend fun addProof(body: ProofUpload) = demo.addProof(body)
    override suspend fun proof(id: String) = file(demo.proof(id, "proof-$id.pdf"))
    override suspend fun deleteProof(id: String) = demo.deleteProof(id).let { Ok() }
    override suspend fun payslipPdf(runId: String) = file(demo.payslipPdf(runId))
    override suspend fun changePassword(body: ChangePasswordRequest) = server.changePassword(account, body).let { done() }
    override suspend fun authMe() = demo.authMe().copy(user = server.user(account), permissions = account.permissions)
    override suspend fun registerDevice(body: DeviceRequest) = demo.registerDevice(body).let { done() }
    override suspend fun unregisterDevice(token: String) = demo.unregisterDevice(token).let { done() }
    override suspend fun registerMobileDevice(body: MobileDeviceRequest) = demo.registerMobileDevice(body).let { done() }
    override suspend fun unregisterMobileDevice(token: String) = demo.unregisterMobileDevice(token).let { done() }
    override suspend fun homeLocation(body: HomeLocationRequest) = demo.homeLocation(body)
    override suspend fun signIn(body: SignInRequest) = server.signIn(body)
    override suspend fun signOut() = server.signOut(token).let { done() }
}
