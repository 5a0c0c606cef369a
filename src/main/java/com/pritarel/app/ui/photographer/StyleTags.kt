package com.pritarel.app.ui.photographer

import kotlin.text.Regex

/**
 * 作品风格标签的工具集。
 *
 * 创建 / 编辑时由输入框把住规则：
 *   - 每个标签最长 10 个字
 *   - 最多 10 个标签
 *   - 自动去 # 与分隔符
 *   - 提交时把标签拼成「古风,写真」，按逗号可再切回多标签
 */
object StyleTags {

    /** 最多可选标签数 */
    const val MAX_TAGS = 10

    /** 单个标签最长字符数 */
    const val MAX_TAG_LEN = 10

    /** 兼容：一次粘贴 / 输入里混合的各种分隔符（中文逗号 / 半角逗号 / 顿号 / 分号 / 空格 / 换行）。 */
    private val SEPARATORS = Regex("[,，、;；\\s]+")

    /** 各子身份的热门风格。 */
    fun hotFor(profession: String): List<String> = when (profession) {
        "makeup" -> listOf("汉服妆造", "古风妆造", "新娘妆", "日常妆", "舞台妆", "特效妆", "跟妆", "盘发")
        "retoucher" -> listOf("精修", "调色", "合成", "去瑕疵", "婚纱精修", "商业修图", "证件照精修")
        else -> listOf("古风", "汉服", "日系", "新中式", "国风", "胶片", "旅拍", "街拍", "港风", "婚纱", "亲子", "写真")
    }

    /** 清洗单个标签：去掉所有井号 / 各种分隔符、裁剪到 [MAX_TAG_LEN]，结果可能为空串。 */
    private fun clean(raw: String): String =
        raw.replace("#", "").replace("＃", "")
            .replace(SEPARATORS, "")
            .trim()
            .take(MAX_TAG_LEN)

    /** 把一段原文按分隔符切成清洗后的标签列表（去空、不去重、不限数）。 */
    fun split(raw: String): List<String> =
        if (raw.isBlank()) emptyList()
        else raw.split(SEPARATORS).map { clean(it) }.filter { it.isNotEmpty() }

    /** 追加单个标签：去重 + 长度 + 数量上限。已超限 / 重复 / 为空时不变。 */
    fun append(tags: List<String>, raw: String): List<String> {
        // Cleaning happens before the checks, so "#古风" and "古风" count as the same tag, and an
        // input that is only "#" or spaces is dropped.
        val t = clean(raw)
        // When the list already holds MAX_TAGS tags, the same list is returned and the input is
        // ignored.
        if (t.isEmpty() || tags.contains(t) || tags.size >= MAX_TAGS) return tags
        return tags + t
    }

    /**
     * 吸收一次输入框的变更：遇到分隔符 → 把完整 token 转为标签，最后一段留在输入框继续编辑；
     * 未命中分隔符 → 原样透传并裁到 [MAX_TAG_LEN]。
     *
     * @return (新标签列表, 新输入框文本)
     */
    fun absorb(tags: List<String>, input: String): Pair<List<String>, String> {
        if (!SEPARATORS.containsMatchIn(input)) {
            // With no separator nothing becomes a tag yet. This is only a length cut, so '#' is
            // still allowed in the draft text.
            return tags to input.take(MAX_TAG_LEN)
        }
        val parts = input.split(SEPARATORS)
        var out = tags
        // Only tokens followed by a separator are committed. For example "古风,写真" adds 古风 and
        // leaves 写真 in the box. A leading separator gives an empty first token, which append
        // drops.
        parts.dropLast(1).forEach { out = append(out, it) }
        // A trailing separator leaves an empty last part, so the input box is cleared.
        return out to parts.lastOrNull().orEmpty().take(MAX_TAG_LEN)
    }

    /** 提交 / 拼预填值用的展示串：用半角逗号拼接。 */
    fun toText(tags: List<String>): String = tags.joinToString(",")
}
