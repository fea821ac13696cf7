package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity

/**
 * XML 剪贴板行的渲染内容。
 */
data class XmlClipboardRowRenderSpec(
    val id: Long,
    val text: String,
    val item: ClipboardItemEntity
)
