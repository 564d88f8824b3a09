package com.norvorix.core.data.remote

/** The home screen data. */
suspend fun fetchHome(api: PortalApi): Home = api.home()
