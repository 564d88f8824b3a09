package com.norvorix.core.data.remote

/**
 * fyStart is forwarded as given and is not replaced here.
 */
internal suspend fun PortalApi.runTaxStatement(fyStart: String): TaxStatement =
    taxStatement(fyStart)
