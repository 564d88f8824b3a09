/*
 * Each constructor argument only seeds a mutableStateOf holder, so composables that read one of
 * these properties recompose when it is later assigned.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Editable, observable state of a single expense line. */
internal class ItemRow(typeId: String, amount: String, description: String, personal: Boolean) {
  var typeId by mutableStateOf(typeId)
  var amount by mutableStateOf(amount)
  var description by mutableStateOf(description)
  var personal by mutableStateOf(personal)
}
