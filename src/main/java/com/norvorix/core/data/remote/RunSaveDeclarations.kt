/*
 * Passes the DeclarationSave unchanged to saveDeclarations and returns the resulting Declaration.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runSaveDeclarations(save: DeclarationSave): Declaration =
    saveDeclarations(save)
