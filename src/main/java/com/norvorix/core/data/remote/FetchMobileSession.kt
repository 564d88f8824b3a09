package com.norvorix.core.data.remote

/** Current mobile session. */
suspend fun fetchMobileSession(api: PortalApi): MobileSession = api.mobileSession()
