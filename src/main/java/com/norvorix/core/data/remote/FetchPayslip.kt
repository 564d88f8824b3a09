package com.norvorix.core.data.remote

/** One payslip, identified by its pay-run id. */
suspend fun fetchPayslip(api: PortalApi, runId: String): PayslipDetail = api.payslip(runId)
