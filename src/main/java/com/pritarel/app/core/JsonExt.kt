/*
 * Reads loosely typed JSON. Every helper accepts a null receiver and returns null, "", 0 or false
 * instead of throwing when the shape or type does not match.
 */
package com.pritarel.app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 取对象字段；非对象或缺失返回 null。 */
fun JsonElement?.fieldOrNull(key: String): JsonElement? = (this as? JsonObject)?.get(key)

fun JsonElement?.asObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * JsonNull is itself a JsonPrimitive whose content is the text "null". It is excluded here so a
 * JSON null never reads as that text.
 */
private fun JsonElement?.primitiveContent(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** 字符串或数字的文本；null、对象、数组为 ""。 */
fun JsonElement?.asStringOrEmpty(): String = primitiveContent() ?: ""

fun JsonElement?.asLongOrZero(): Long {
    val s = primitiveContent()?.trim() ?: return 0L
    // Falls back through Double, so "12.7" gives 12 (truncated toward zero). Text that is not a
    // number gives 0.
    return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong() ?: 0L
}

fun JsonElement?.asIntOrZero(): Int {
    val s = primitiveContent()?.trim() ?: return 0
    return s.toIntOrNull() ?: s.toDoubleOrNull()?.toInt() ?: 0
}

fun JsonElement?.asDoubleOrZero(): Double = primitiveContent()?.trim()?.toDoubleOrNull() ?: 0.0

/** true、1、"1"、"true" 为真。 */
fun JsonElement?.asBoolOrFalse(): Boolean {
    val s = primitiveContent()?.trim() ?: return false
    // Any nonzero number counts as true, so "0.0" is false and "2" is true. Other text such as
    // "yes" is false.
    return s.equals("true", ignoreCase = true) || (s.toDoubleOrNull()?.let { it != 0.0 } ?: false)
}
