package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalTaxi
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Train
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

// Picks an icon by entry kind first, then by category code.
fun kindIcon(kind: String, code: String?): ImageVector = when {
    // Kind outranks code, so a "card" entry whose code is "AIR" still gets the card icon. All
    // comparisons are exact and case-sensitive.
    kind == "mileage" -> Icons.Outlined.DirectionsCar
    kind == "per_diem" -> Icons.Outlined.Restaurant
    kind == "card" -> Icons.Outlined.CreditCard
    // A null code matches none of these branches and falls through to the receipt icon.
    code == "AIR" -> Icons.Outlined.Flight
    code == "RAIL" -> Icons.Outlined.Train
    code == "TAXI" || code == "LOCAL" -> Icons.Outlined.LocalTaxi
    code == "HOTEL" -> Icons.Outlined.Hotel
    code == "MEAL" || code == "ENT" -> Icons.Outlined.Restaurant
    code == "FUEL" -> Icons.Outlined.LocalGasStation
    code == "PHONE" -> Icons.Outlined.PhoneAndroid
    else -> Icons.Outlined.ReceiptLong
}

@Composable
fun TotalsBar(label: String, amount: Long) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes whatever width the amount leaves, so the amount always sits
        // flush against the right edge.
        Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Text(rupees(amount), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold)
    }
}
