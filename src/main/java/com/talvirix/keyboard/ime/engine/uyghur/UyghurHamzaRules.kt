package com.talvirix.keyboard.ime.engine.uyghur

/**
 * 维吾尔语 hamza 自动添加规则。
 *
 * 规则：当元音字母出现在单词开头或前一个字符是非维吾尔文时，
 * 自动在元音前添加 hamza（ئ）。
 *
 * Unicode 编码：
 * - ئ (hamza): U+0626
 * - ا (alef): U+0627
 * - ە (ae): U+06D5
 * - ۇ (u): U+06C7
 * - ۆ (ö): U+06C6
 * - ۈ (ü): U+06C8
 * - ې (ë): U+06D0
 */

/** hamza 字符 */
const val UYGHUR_HAMZA = '\u0626'

/** 维吾尔语元音集合（单字符输出后需要加 hamza） */
val UYGHUR_VOWELS = setOf(
    '\u0627',  // a
    '\u06d5',  // e
    '\u0649',  // i
    '\u0648',  // o
    '\u06c7',  // u
    '\u06c6',  // ö
    '\u06c8',  // ü
    '\u06d0',  // ë
)

/** 维吾尔语字母及 hamza（前一个字符为这些时不添加 hamza） */
private val UYGHUR_LETTERS_OR_HAMZA = UYGHUR_VOWELS + setOf(
    '\u0628', '\u067e', '\u062a', '\u062c', '\u0686', '\u062e', '\u062f', '\u0631',
    '\u0632', '\u0698', '\u0633', '\u0634', '\u063a', '\u0641', '\u0642', '\u0643',
    '\u06af', '\u06ad', '\u0644', '\u0645', '\u0646', '\u06be', '\u0648', '\u06cb',
    '\u064a',
    '\u0626',  // hamza
)

/**
 * 判断字符是否为元音（需要添加 hamza）。
 */
fun isUyghurVowel(c: Char): Boolean = c in UYGHUR_VOWELS

/**
 * 判断是否应在词首（或非维吾尔文后）为元音添加 hamza。
 *
 * @param previousChar 当前光标前一个字符，null 表示输入框开头
 * @return 是否应添加 hamza
 */
fun isUyghurWordStart(previousChar: Char?): Boolean {
    // Null is the start of the field. Spaces, digits, Latin letters and punctuation also count as
    // a word start.
    return previousChar == null || previousChar !in UYGHUR_LETTERS_OR_HAMZA
}

/**
 * 为字符添加 hamza 前缀。
 *
 * @param char 元音字母
 * @return hamza + 元音的字符串
 */
fun uyghurHamzaForm(char: Char): String = "$UYGHUR_HAMZA$char"

/**
 * 处理元音输入的自动 hamza 添加。
 *
 * 当单个元音出现在词首或在非维吾尔文后时，自动添加 hamza。
 *
 * @param output 映射后得到的单字符元音
 * @param previousChar 当前光标前一个字符
 * @return 处理后的字符串（可能是 hamza+元音，或原元音）
 */
fun resolveUyghurVowelOutput(output: String, previousChar: Char?): String {
    // Multi-character mappings pass through unchanged.
    if (output.length != 1) return output

    val char = output[0]
    // After a space, "ا" becomes "ئا"; after "ب" it stays "ا".
    if (isUyghurVowel(char) && isUyghurWordStart(previousChar)) {
        return uyghurHamzaForm(char)
    }
    return output
}

/**
 * 计算退格时应删除的字符数。
 *
 * 当文本以 hamza + 元音结尾时，退格应删除两个字符，
 * 文本为空时不删除，否则只删除一个字符。
 *
 * @param text 光标前的文本
 * @return 应删除的字符数（0、1 或 2）
 */
fun uyghurPairedDeleteCount(text: String): Int {
    if (text.length < 2) return if (text.isEmpty()) 0 else 1
    val lastChar = text.last()
    // Hamza followed by a vowel is removed as one unit, whether the hamza was added automatically
    // or typed.
    if (text[text.length - 2] == UYGHUR_HAMZA && lastChar in UYGHUR_VOWELS) {
        return 2
    }
    return 1
}
