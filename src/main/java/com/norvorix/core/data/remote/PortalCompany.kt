/*
 * Serializable company entry whose name and code default to empty when absent.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PortalCompany(val companyId: String, val companyName: String = "", val employeeCode: String = "")
