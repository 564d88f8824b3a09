package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView

//endregion
//region 差旅
@Composable
fun TravelListScreen(nav: NavHostController) {
    val data = rememberX("x-travel") { repo.call { listTrips() } }

    // The FAB comes after the list in this Box, so it is drawn on top of the rows and stays pinned
    // bottom-right while the list scrolls.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Row keys are trip ids and must be unique, or the lazy list throws. An empty result shows
        // the hint and still shows the footer.
        LoadView(
            data = data,
            content = { rows ->
                if (rows.isEmpty()) item { TravelListEmptyHint() }

                items(rows, key = { it.id }) { row -> TravelListItem(row, nav) }
                item { TravelListFooter() }
            }
        )

        // 右下角新建 FAB
        ExtendedFloatingActionButton(
            text = { TravelFabLabel() },
            icon = { TravelFabIcon() },
            onClick = { nav.navigate("x/travel-new") },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        )
    }
}
