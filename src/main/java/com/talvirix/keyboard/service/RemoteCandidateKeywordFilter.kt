package com.talvirix.keyboard.service

import java.util.Locale

/**
 * 服务端按关键词做的是模糊匹配，候选栏只要关键词完全相同的词条。
 * 比较前去掉空白和拼音分隔符 '，并忽略大小写。
 */
object RemoteCandidateKeywordFilter {
    fun <T> filterExact(keyword: String, items: List<T>, key: (T) -> String): List<T> {
        val target = normalize(keyword)
        if (target.isEmpty()) return emptyList()
        return items.filter { normalize(key(it)) == target }
    }

    private fun normalize(value: String): String =
        value.lowercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '\'' }
}
