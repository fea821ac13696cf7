package com.talvirix.keyboard.service

/**
 * 待翻译文本含敏感词；message 是给用户看的提示。
 */
class SensitiveWordsException(message: String) : Exception(message)
