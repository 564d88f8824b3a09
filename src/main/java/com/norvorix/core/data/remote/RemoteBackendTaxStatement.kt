package com.norvorix.core.data.remote

/**
 * A null fyStart is forwarded as null and is not replaced here.
 */
internal suspend fun PortalApi.runTaxStatement(fyStart: String?): TaxStatement =
    taxStatement(fyStart)
