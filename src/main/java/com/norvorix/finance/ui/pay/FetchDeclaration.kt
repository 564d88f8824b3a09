/*
 * Wraps Backend.declarations(fy) as a suspending extension that returns its Declaration.
 */
package com.norvorix.finance.ui.pay

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.Declaration

suspend fun Backend.fetchDeclaration(fy: String): Declaration =
    declarations(fy)
