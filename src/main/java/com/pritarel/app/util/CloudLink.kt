package com.pritarel.app.util

/** 识别结果：网盘名称与提取码（无则为空串）。 */
data class CloudLinkInfo(val url: String, val provider: String, val code: String)

/** 从粘贴的分享文字中识别网盘链接与提取码。 */
object CloudLink {
    private val linkRegex = Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""")
    private val hostRegex = Regex("""^https?://([^/?#:]+)""")
    private val codeRegex = Regex("""提取码[:：]\s*(\w{4})""")
    private val pwdRegex = Regex("""[?&]pwd=(\w{4})""")

    /** 文本中没有 http(s) 链接时返回 null。 */
    fun parse(text: String): CloudLinkInfo? {
        val url = linkRegex.find(text)?.value ?: return null
        val host = hostRegex.find(url)?.groupValues?.get(1).orEmpty().lowercase()
        val provider = when {
            host.endsWith("pan.baidu.com") -> "百度网盘"
            "aliyundrive" in host || "alipan" in host -> "阿里云盘"
            host.endsWith("pan.quark.cn") -> "夸克网盘"
            else -> host
        }
        val code = codeRegex.find(text)?.groupValues?.get(1)
            ?: pwdRegex.find(url)?.groupValues?.get(1)
            ?: ""
        return CloudLinkInfo(url, provider, code)
    }
}
