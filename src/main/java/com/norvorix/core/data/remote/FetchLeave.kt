package com.norvorix.core.data.remote

/** Leave overview. */
suspend fun fetchLeave(api: PortalApi): LeaveOverview = api.leave()
