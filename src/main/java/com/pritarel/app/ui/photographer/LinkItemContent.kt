/*
 * Renders one joined-store link, giving JoinedStoreCard a catalog lookup, an unbinding flag and a
 * callback that marks the link for unbinding.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pritarel.app.data.model.PhotographerStoreLink

@Composable
fun LinkItemContent(items: List<PhotographerStoreLink>, st: State<CStoreManageViewModel.UiState>, unbindTarget: MutableState<PhotographerStoreLink?>, index: Int) {
            val link = items[index]
            val findStore = remember(st) {
                { type: String, id: Long ->
                    val list = if (type == "A") st.value.catalogA else st.value.catalog
                    list.firstOrNull { it.id == id }
                }
            }
            // Keys have the form storeType-storeId, so type A with id 42 gives "A-42".
            val unbinding = st.value.unbindingKey == link.storeType + "-" + link.storeId
            val onUnbind = remember(link) { { unbindTarget.value = link } }
            JoinedStoreCard(link, findStore, unbinding, onUnbind)
}
