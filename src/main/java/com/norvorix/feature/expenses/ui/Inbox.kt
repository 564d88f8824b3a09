/*
 * Holds report inbox rows and travel inbox rows together as one value.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.InboxRow
import com.norvorix.feature.expenses.data.TravelInboxRow

internal data class Inbox(val reports: List<InboxRow>, val travel: List<TravelInboxRow>)
