/*
 * Turns stored keys into display text, using ordered key-to-label pair lists for modes and
 * categories and fixed branches for the two status kinds.
 */
package com.norvorix.feature.expenses.data

/** Display labels for travel mode, category and status keys; unknown keys are returned as-is. */
object TravelLabels {
    /**
     * Key-to-label pairs kept in list order; lookups scan from the front and use the first
     * matching key.
     */
    val MODES = listOf(
        "air" to "Air", "rail" to "Rail", "road" to "Taxi / car hire",
        "bus" to "Bus", "own_vehicle" to "Own vehicle", "other" to "Other",
    )

    val CATEGORIES = listOf(
        "airfare" to "Tickets (air / rail)", "hotel" to "Hotel",
        "per_diem" to "Per diem / meals", "local_conveyance" to "Local conveyance",
        "other" to "Other",
    )

    /**
     * Linear scan: mode("own_vehicle") gives "Own vehicle", while mode("ship") has no match and
     * gives "ship".
     */
    fun mode(key: String) = MODES.firstOrNull { it.first == key }?.second ?: key
    fun category(key: String) = CATEGORIES.firstOrNull { it.first == key }?.second ?: key

    fun status(key: String): String = when (key) {
        "draft" -> "Draft"
        "submitted" -> "Pending approval"
        "approved" -> "Approved"
        "rejected" -> "Rejected"
        "sent_back" -> "Sent back"
        "cancelled" -> "Cancelled"
        "closed" -> "Closed"
        else -> key
    }

    /**
     * Unlike status(), approved gets its own wording, issued and settled are added, and closed is
     * not mapped, so "closed" comes back as "closed".
     */
    fun advanceStatus(key: String): String = when (key) {
        "draft" -> "Draft"
        "submitted" -> "Pending approval"
        "approved" -> "Approved — to be issued"
        "rejected" -> "Rejected"
        "sent_back" -> "Sent back"
        "cancelled" -> "Cancelled"
        "issued" -> "Issued — outstanding"
        "settled" -> "Settled"
        else -> key
    }
}
