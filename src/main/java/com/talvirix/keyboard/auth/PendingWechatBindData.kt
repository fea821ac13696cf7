package com.talvirix.keyboard.auth

/**
 * Holds the WeChat profile of a user who must bind a phone number before the account exists.
 * The route to the phone screen carries only the openid; avatar and nickname wait here until
 * the registration succeeds and clears them.
 */
object PendingWechatBindData {
    var openid: String? = null
        private set
    var avatar: String? = null
        private set
    var nickname: String? = null
        private set

    fun set(openid: String, avatar: String?, nickname: String?) {
        this.openid = openid
        this.avatar = avatar
        this.nickname = nickname
    }

    fun clear() {
        openid = null
        avatar = null
        nickname = null
    }
}
