package com.norvorix.core.push

import android.content.Intent

/**
 * The resource a push points at, carried as FCM data and replayed as intent extras
 * on the launch activity.
 */
data class PushTarget(
    val type: String?,
    val id: String? = null,
    val kind: String? = null,
    val companyId: String? = null,
) {
    companion object {
        /**
         * Never null. Missing keys become null fields.
         */
        fun from(data: Map<String, String>): PushTarget = PushTarget(
            type = data["type"],
            id = data["id"],
            kind = data["kind"],
            companyId = data["companyId"],
        )

        fun from(intent: Intent?): PushTarget? {
            intent ?: return null
            // Without a type the intent is not a push tap, so this returns null. A push sent with
            // no type therefore opens with no target.
            val type = intent.getStringExtra(Notifications.EXTRA_TYPE) ?: return null
            return PushTarget(
                type = type,
                id = intent.getStringExtra(Notifications.EXTRA_ID),
                kind = intent.getStringExtra(Notifications.EXTRA_KIND),
                companyId = intent.getStringExtra(Notifications.EXTRA_COMPANY),
            )
        }
    }
}
