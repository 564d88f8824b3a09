package com.norvorix.core.data.remote

/** The employee's own profile record. */
suspend fun fetchProfile(api: PortalApi): Profile = api.profile()
