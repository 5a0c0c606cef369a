/*
 * Renders one catalog store row, marks it as applying when the pending key matches, and sends join
 * requests to the view model.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pritarel.app.data.model.CatalogStore

@Composable
fun StoreItemContent(items: List<CatalogStore>, vm: CStoreManageViewModel, st: State<CStoreManageViewModel.UiState>, index: Int) {
            val store = items[index]
            val findStoreType = st.value.findStoreType
            // Keys have the form findStoreType-id, so type A with id 7 gives "A-7".
            val applying = st.value.applyingKey == st.value.findStoreType + "-" + store.id
            val onJoin = remember(vm, st, store) { { vm.applyJoin(st.value.findStoreType, store.id) } }
            StoreRow(store, findStoreType, applying, onJoin)
}
