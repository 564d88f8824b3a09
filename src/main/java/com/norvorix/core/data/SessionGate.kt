package com.norvorix.core.data

/**
 * The surface a session must be valid against.
 */
enum class SessionGate {
    EMPLOYEE_PORTAL,
    MOBILE_SESSION,
}
