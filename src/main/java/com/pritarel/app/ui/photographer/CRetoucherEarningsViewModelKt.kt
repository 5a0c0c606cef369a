package com.pritarel.app.ui.photographer

import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asObjectOrNull
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// ─── JSON shapers ────────────────────────────────────────────────────────────
/**
 * The earnings report is nested: the rows live under `list`, each is one summary
 * row. Entries that are not objects are skipped; a missing field becomes zero or
 * an empty string.
 */
internal fun JsonElement?.toEarningRows(): List<RetoucherEarningRow> {
    // A non-object root, or a missing or non-array `list`, yields an empty list.
    val list = asObjectOrNull()?.fieldOrNull("list") as? JsonArray ?: return emptyList()
    return list.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // Absent fields default to zero or empty text, so a bare object still becomes a row and
        // adds zeros to the totals.
        RetoucherEarningRow(
            selectorId = o.fieldOrNull("selectorId").asLongOrZero(),
            selectorName = o.fieldOrNull("selectorName").asStringOrEmpty(),
            orderCount = o.fieldOrNull("orderCount").asIntOrZero(),
            performance = o.fieldOrNull("performance").asDoubleOrZero(),
            productAmount = o.fieldOrNull("productAmount").asDoubleOrZero(),
            commissionRate = o.fieldOrNull("commissionRate").asDoubleOrZero(),
            baseSalary = o.fieldOrNull("baseSalary").asDoubleOrZero(),
            commission = o.fieldOrNull("commission").asDoubleOrZero(),
            salary = o.fieldOrNull("salary").asDoubleOrZero(),
        )
    }
}
