/*
 * Classifies text by script: a non-empty string counts as Chinese whenever it contains none of the
 * characters in one fixed regex character set.
 */
package com.talvirix.keyboard.extensions

/**
 * 检测字符串是否为中文
 * 简化判断：只排除维吾尔语字符，其余情况都认为是中文
 */
fun String.isChineseText(): Boolean {
    if (isEmpty()) return false
    
    // 检查是否包含维吾尔语字符
    // 如果没有维吾尔语字符，就认为是中文
    return !isUyghurChars()
}

/**
 * 检测字符串是否包含维吾尔语字符（用于排除误判）
 */
fun String.isUyghurChars(): Boolean {
    val uyghurPattern = Regex("[\u0628\u067e\u062a\u062c\u0686\u062e\u06af\u0643\u0644\u0645\u0646\u0632\u0698\u0631\u0633\u0634\u062f\u064a\u0641\u06be\u063a\u0642\u06cb\u06ad\u0627\u06d5\u06d0\u0649\u0648\u06c7\u06c6\u06c8\u0626]+")
    // Surrounding whitespace is trimmed first, and a single matching character anywhere is enough.
    return uyghurPattern.containsMatchIn(trim())
}
