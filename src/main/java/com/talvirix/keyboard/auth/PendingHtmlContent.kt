package com.talvirix.keyboard.auth

/**
 * HtmlContent 路由不带参数：跳转前把页面地址和标题放在这里，由 HtmlContentScreen 读取。
 */
object PendingHtmlContent {
    var url: String = ""
        private set
    var title: String = ""
        private set

    fun setUrl(url: String, title: String) {
        this.url = url
        this.title = title
    }
}
