package com.norvorix.core.data.remote

/** The employee's payslip summaries. */
suspend fun fetchPayslips(api: PortalApi): List<SlipSummary> = api.payslips()
