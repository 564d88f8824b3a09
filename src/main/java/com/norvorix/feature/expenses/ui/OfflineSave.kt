/*
 * A bare exception type that carries no message or cause.
 */
package com.norvorix.feature.expenses.ui

internal class OfflineSave : Exception()
