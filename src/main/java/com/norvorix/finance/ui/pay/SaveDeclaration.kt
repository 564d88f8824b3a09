package com.norvorix.finance.ui.pay

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.DeclarationSave
import kotlinx.serialization.json.JsonObject

/** Saves the declaration values for the given financial year. */
suspend fun Backend.saveDeclaration(fy: String, values: JsonObject): Declaration =
    saveDeclarations(DeclarationSave(fy, values))
