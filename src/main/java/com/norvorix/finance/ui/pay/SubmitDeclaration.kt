package com.norvorix.finance.ui.pay

import com.norvorix.core.data.remote.Declaration
import com.norvorix.finance.AppContainer
import kotlinx.serialization.json.JsonObject

/** Submit the declaration through the session and hand the saved result to [onSaved]. */
suspend fun submitDeclaration(
    c: AppContainer,
    fy: String,
    values: JsonObject,
    onSaved: (Declaration) -> Unit
) {
    // onSaved runs only once the session call has returned the saved declaration; an exception
    // skips it.
    onSaved(c.session.api { saveDeclaration(fy, values) })
}
