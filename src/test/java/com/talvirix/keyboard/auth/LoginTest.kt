package com.talvirix.keyboard.auth

import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.WeChatHost
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.TranslationCard
import com.talvirix.keyboard.ui.screens.AccountScreen
import com.talvirix.keyboard.ui.screens.PhoneNumberVerificationScreen
import com.talvirix.keyboard.viewmodel.PhoneNumberVerificationViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Signing in as the Account tab and the login screens do it, against the stand-in backend; the
 * one-tap page is the Aliyun stand-in, the WeChat app is played by WeChatHost.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = TestBackend.server

    @Before
    fun agree() = AgreementPreference.setAgreed(app, true)

    /** The part of the app's nav graph these screens use: the Account tab and the login route. */
    private fun showAccount() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
        val navController = rememberNavController()
        val userViewModel: UserViewModel = viewModel()
        NavHost(navController, startDestination = Screen.Main.route) {
            composable(Screen.Main.route) { AccountScreen(navController, userViewModel) }
            composable(
                Screen.PhoneNumberVerification.route,
                arguments = listOf(
                    navArgument("isBindingPhone") { type = NavType.BoolType; defaultValue = false },
                    navArgument("wechatCode") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                PhoneNumberVerificationScreen(
                    navController,
                    isBindingPhone = entry.arguments!!.getBoolean("isBindingPhone"),
                    wechatCode = java.net.URLDecoder.decode(entry.arguments!!.getString("wechatCode"), "UTF-8"),
                )
            }
        }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun toast(): String? =
        ShadowToast.getLatestToast()?.let { ((it.view as ViewGroup).getChildAt(0) as TextView).text.toString() }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** The phone form as a person fills it: number, send, the code that came (or another). */
    private fun enterPhoneAndCode(phone: String, code: (sent: String) -> String = { it }) {
        compose.onNodeWithText("请输入手机号").performTextInput(phone)
        click("发送")
        waitFor { backend.lastSmsCode(phone) != null }
        compose.onNodeWithText("请输入验证码").performTextInput(code(backend.lastSmsCode(phone)!!))
    }

    /** The round agreement checkbox has no text: it is the clickable just before the agreement line. */
    private fun tickAgreement() {
        val line = compose.onNodeWithText("我已阅读", substring = true).fetchSemanticsNode().boundsInRoot
        val box = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.center.y in line.top..line.bottom && it.boundsInRoot.right <= line.left + 1f }
        compose.onNode(SemanticsMatcher("agreement checkbox") { it.id == box.id }).performClick()
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun smsLoginShowsAWrongCodeThenSignsInAndTheAccountTabShowsTheUser() {
        showAccount()
        // No SIM number here, so one-tap is unavailable and the launcher opens the phone form.
        click("登录")
        waitForText("请输入手机号")

        val wrong = { sent: String -> if (sent == "000000") "111111" else "000000" }
        enterPhoneAndCode("13700001111", wrong)
        tickAgreement()
        click("登录")
        waitFor { toast() == "验证码错误" }
        assertNull(AuthManager.getToken(app))

        val sent = backend.lastSmsCode("13700001111")!!
        compose.onNodeWithText(wrong(sent)).performTextReplacement(sent)
        click("登录")
        waitForText("用户1111")
    }

    /** The views of the one-tap page (the Aliyun stand-in's dialog), of one type. */
    private inline fun <reified T : View> pageViews(): List<T> =
        allViews(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<T>()

    private fun allViews(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) }
    } ?: emptyList())

    private fun openOneTapPageAndAgree() {
        click("登录")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        pageViews<CheckBox>().single().isChecked = true
    }

    private fun logIn(phone: String) = runBlocking {
        ServiceLocator.authService.sendVerificationCode(phone)
        ServiceLocator.authService.login(phone, backend.lastSmsCode(phone)!!).getOrThrow()
    }

    @Test
    fun oneTapSignInThroughTheLauncherLogsInTheSimNumber() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13911112222")
        showAccount()
        openOneTapPageAndAgree()
        pageViews<Button>().single { it.text == "本机号码一键登录" }.performClick()
        waitForText("用户2222")
        assertEquals("13911112222", AuthManager.getUser(app)!!.phone)
    }

    @Test
    fun weChatLoginIsCancelledOrRegistersANewWeChatUserWithAPhone() {
        WeChatHost.install(app)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13933334444")
        showAccount()
        // The WeChat icon on the one-tap page hands over to WeChat, which answers through WXEntryActivity.
        openOneTapPageAndAgree()
        pageViews<ImageView>().last().performClick()
        waitFor { WeChatHost.requests(app).isNotEmpty() }
        WeChatHost.answer(app, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        waitFor { toast() == "用户取消登录" }
        assertNull(AuthManager.getToken(app))

        openOneTapPageAndAgree()
        pageViews<ImageView>().last().performClick()
        waitFor { WeChatHost.requests(app).isNotEmpty() }
        WeChatHost.answer(app, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-new" })
        // A WeChat user the backend does not know yet binds a phone on the phone form, which carries the openid.
        waitForText("请输入手机号")
        enterPhoneAndCode("13955556666")
        click("登录")
        waitForText("微信用户")
        assertEquals("13955556666", AuthManager.getUser(app)!!.phone)
    }

    @Test
    fun aTranslationIsSharedToWeChat() {
        WeChatHost.install(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TranslationCard(id = 1, sourceText = "你好朋友", targetText = "ياخشىمۇسىز دوست", isFavorited = false)
        }
        compose.onAllNodesWithContentDescription("分享").get(1).performClick()
        lateinit var request: List<android.content.Intent>
        waitFor { WeChatHost.requests(app).also { request = it }.isNotEmpty() }
        val sent = SendMessageToWX.Req().apply { fromBundle(request.single().extras) }
        assertEquals("ياخشىمۇسىز دوست", (sent.message.mediaObject as WXTextObject).text)
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene)
        WeChatHost.answer(app, SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; transaction = sent.transaction })
        waitFor { toast() == "分享成功" }
    }

    @Test
    fun bindingAPhoneReachesTheUserTheScreensShow() {
        logIn("13722223333")
        val screensUser = UserViewModel()
        val form = PhoneNumberVerificationViewModel()
        form.updatePhoneNumber("13722224444")
        form.sendVerificationCode()
        waitFor { backend.lastSmsCode("13722224444") != null }
        form.updateVerificationCode(backend.lastSmsCode("13722224444")!!)
        form.bindingPhone {}
        waitFor { screensUser.user.value?.phone == "13722224444" }
        assertEquals("13722224444", AuthManager.getUser(app)!!.phone)
    }

    @Test
    fun logoutClearsTheSession() {
        logIn("13766667777")
        val userViewModel = UserViewModel()
        userViewModel.logout()
        assertNull(AuthManager.getToken(app))
        assertNull(AuthManager.getUser(app))
        assertNull(ServiceLocator.userViewModel.user.value)
    }
}
