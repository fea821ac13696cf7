package com.talvirix.keyboard.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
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
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.viewmodel.UserViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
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
import org.robolectric.shadows.ShadowToast

/** The account screens as a signed-in user reaches them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = TestBackend.server

    @Before
    fun agree() = AgreementPreference.setAgreed(app, true)

    private fun logIn(phone: String) = runBlocking {
        ServiceLocator.authService.sendVerificationCode(phone)
        ServiceLocator.authService.login(phone, backend.lastSmsCode(phone)!!).getOrThrow()
    }

    /** These screens' part of the app's nav graph (Navigation.kt), opened at one of them. */
    private fun show(start: String) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent {
        val navController = rememberNavController()
        val userViewModel: UserViewModel = viewModel()
        NavHost(navController, startDestination = start) {
            composable(Screen.Main.route) { AccountScreen(navController, userViewModel) }
            composable(Screen.UserInfo.route) { UserInfoScreen(navController, userViewModel) }
            composable(Screen.AccountCancel.route) { AccountCancelScreen(navController, userViewModel) }
            composable(Screen.SharePromotion.route) { SharePromotionScreen(navController) }
            composable(Screen.CommonWord.route) { CommonWordScreen(navController) }
            composable(
                Screen.AddEditCommonWord.route,
                arguments = listOf(navArgument("phraseId") { type = NavType.StringType; defaultValue = "new" }),
            ) { entry ->
                AddEditCommonWordScreen(navController, entry.arguments?.getString("phraseId")?.toIntOrNull())
            }
        }
    } }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    private fun toast(): String? =
        ShadowToast.getLatestToast()?.let { ((it.view as ViewGroup).getChildAt(0) as TextView).text.toString() }

    @Test
    fun aNicknameAndAvatarChangedOnUserInfoShowOnTheAccountTab() {
        logIn("13800001001")
        val activity = show(Screen.Main.route)
        waitForText("用户1001")
        compose.onNodeWithContentDescription("编辑用户信息").performClick()
        click("昵称")
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("阿依古丽")
        click("确定")
        waitFor { AuthManager.getUser(app)?.username == "阿依古丽" }

        // The gallery answers the avatar pick with a 48x32 photo; the avatar is a URL that serves it.
        val photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
        val uri = Uri.parse("content://media/external/images/media/48")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            ByteArrayInputStream(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
        click("头像")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { AuthManager.getUser(app)?.avatar != null }
        val served = BitmapFactory.decodeStream(URL(AuthManager.getUser(app)!!.avatar).openStream())
        assertEquals(48 to 32, served.width to served.height)
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("阿依古丽")
    }

    /** Back on the list once the editor and its text fields are gone. */
    private fun waitForList() = waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    @Test
    fun aCommonWordIsAddedEditedAndDeletedAndAnEmptyOneIsRefused() {
        logIn("13800001002")
        show(Screen.CommonWord.route)
        waitForText("暂无常用语")
        compose.onNodeWithContentDescription("添加").performClick()
        waitForText("请输入内容")
        click("确定")
        waitFor { toast() == "请输入常用语句" }

        compose.onNodeWithText("请输入内容").performTextInput("我在路上，马上到")
        compose.onNodeWithText("请输入关键词").performTextInput("lu")
        click("确定")
        waitForList()
        waitForText("我在路上，马上到")

        click("我在路上，马上到")
        waitForText("8/500")
        compose.onNodeWithText("我在路上，马上到").performTextReplacement("我到了")
        click("确定")
        waitForList()
        waitForText("我到了")

        compose.onNodeWithContentDescription("删除").performClick()
        click("确定")
        waitForText("暂无常用语")
    }

    @Test
    fun theInviteCodeIsCopiedAndTheReferralListShowsWhoUsedIt() {
        logIn("13800001003")
        val code = runBlocking { ServiceLocator.apiService.getInviteInfo().data!!.inviteCode }
        logIn("13800001004")
        runBlocking { ServiceLocator.apiService.bindReferrer(mapOf("inviteCode" to code)) }
        logIn("13800001003")

        show(Screen.SharePromotion.route)
        waitForText(code)
        click("复制邀请码")
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        waitFor { toast() == "邀请码已复制" }
        waitForText("用户1004")
    }

    @Test
    fun theAccountIsCancelledWithTheSmsCodeAndTheUserIsLoggedOut() {
        val phone = "13800001005"
        logIn(phone)
        show(Screen.AccountCancel.route)
        click("我已了解注销后的影响")
        click("发送验证码")
        waitFor { backend.lastSmsCode(phone) != null }
        compose.onNodeWithText("请输入验证码").performTextInput(backend.lastSmsCode(phone)!!)
        click("确认注销")
        // The dialog asks once more; its button carries the same words.
        click("确认注销")
        waitFor { toast() == "账号已注销" }
        waitForText("登录")
        assertNull(AuthManager.getToken(app))
        assertNull(ServiceLocator.userViewModel.user.value)
    }
}
