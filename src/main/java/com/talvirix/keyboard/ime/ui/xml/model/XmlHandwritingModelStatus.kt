/*
 * Pairs each of five model states with a fixed Chinese placeholder string.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlHandwritingModelStatus(val placeholderText: String) {
    READY("请在此处书写"),
    CHECKING("正在检查模型…"),
    NOT_ENABLED("手写模型未下载"),
    DOWNLOADING("正在下载手写模型…"),
    FAILED("模型下载失败，请在设置中重试")
}
