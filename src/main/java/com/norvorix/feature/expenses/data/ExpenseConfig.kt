/*
 * Holds the serializable expenses configuration, with every field defaulted so that a key missing
 * from the input decodes to a default, plus lookups over its expense types.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** Configuration data for the expenses feature. */
@Serializable data class ExpenseConfig(
    val edition: String = "full",
    val company: CompanyLite = CompanyLite(),
    val otherRegistrations: List<Registration> = emptyList(),
    val types: List<ExpenseTypeLite> = emptyList(),
    val costCentres: List<NamedRef> = emptyList(),
    val employees: List<EmployeeLite> = emptyList(),
    val cities: List<CityTierRow> = emptyList(),
    val me: MeRef? = null,
    val isApprover: Boolean = false
) {
    /**
     * Filters again on each access; the kind must equal the text exactly.
     */
    val regularTypes: List<ExpenseTypeLite> get() = types.filter { it.kind == "regular" }
    /**
     * When ids repeat, the first in list order wins; no match gives null.
     */
    fun type(id: String?): ExpenseTypeLite? = types.firstOrNull { it.id == id }
    /**
     * First type of that kind in list order, or null.
     */
    fun typeOfKind(kind: String): ExpenseTypeLite? = types.firstOrNull { it.kind == kind }
}
