package com.talvirix.keyboard.navigation

import android.net.Uri

/**
 * 应用内所有导航路由。带参数的路由用查询参数形式，这样 NavHost 里声明的默认值在缺参时生效；
 * 参数值一律 URL 编码（照片 URI 是 Base64，含 `/`、`+` 和换行）。
 */
sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Agreement : Screen("agreement")
    object KeyboardSetup : Screen("keyboard_setup")
    object Main : Screen("main")

    object PhotoPreview : Screen("photo_preview?photoUri={photoUri}&from={from}&to={to}") {
        fun createRoute(photoUriBase64: String, from: String, to: String): String =
            "photo_preview?photoUri=${Uri.encode(photoUriBase64)}&from=${Uri.encode(from)}&to=${Uri.encode(to)}"
    }

    /** 必须与 Navigation.kt 里的字面路由一致。 */
    object PhoneNumberVerification : Screen("phone_number_verification/{isBindingPhone}/{wechatCode}") {
        fun createRoute(isBindingPhone: Boolean, wechatCode: String = ""): String =
            "phone_number_verification/$isBindingPhone/${Uri.encode(wechatCode)}"
    }

    object CommonWord : Screen("common_word")
    object TranslateHistory : Screen("translate_history")
    /** phraseId 为 null 时新建（NavHost 把 "new" 读作新建）。 */
    object AddEditCommonWord : Screen("add_edit_common_word?phraseId={phraseId}") {
        fun createRoute(phraseId: Int?): String = "add_edit_common_word?phraseId=${phraseId ?: "new"}"
    }

    object OCRCamera : Screen("ocr_camera?ocrLanguage={ocrLanguage}") {
        fun createRoute(ocrLanguage: String): String = "ocr_camera?ocrLanguage=${Uri.encode(ocrLanguage)}"
    }

    object UserInfo : Screen("user_info")
    object KeyboardSettings : Screen("keyboard_settings")
    object About : Screen("about")
    object PushHealth : Screen("push_health")
    object HtmlContent : Screen("html_content")
    object AccountCancel : Screen("account_cancel")
    object SharePromotion : Screen("share_promotion")
}
