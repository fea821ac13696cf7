package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.viewmodel.MainViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Photo translation from the Translate tab's camera button: the gallery pick (the device's part,
 * played here) opens the preview, which rotates, crops and sends the photo to the stand-in's OCR.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTranslateTest {
    /**
     * The preview uploads in the composition's scope: a queued dispatcher resumes it on the test's
     * main thread, as the app's main dispatcher would (it toasts and navigates there).
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app get() = KatipApplication.application
    private val backend get() = TestBackend.server
    private lateinit var activity: ComponentActivity
    private lateinit var mainViewModel: MainViewModel
    private lateinit var navController: NavHostController

    @Before
    fun logIn() {
        val phone = "1364000%04d".format(phoneCounter++)
        backend
        runBlocking {
            ServiceLocator.authService.sendVerificationCode(phone).getOrThrow()
            ServiceLocator.authService.login(phone, backend.lastSmsCode(phone)!!).getOrThrow()
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** The app's routes these screens use, as navigation/Navigation.kt declares them. */
    private fun showTranslateTab() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            navController = rememberNavController()
            mainViewModel = viewModel()
            NavHost(navController, startDestination = Screen.Main.route) {
                composable(Screen.Main.route) { TranslateScreen(navController, mainViewModel) }
                composable(Screen.OCRCamera.route, listOf(navArgument("ocrLanguage") { defaultValue = "zh" })) {
                    OCRCameraScreen(navController, it.arguments!!.getString("ocrLanguage")!!)
                }
                composable(
                    Screen.PhotoPreview.route,
                    listOf("photoUri", "from", "to").map { name -> navArgument(name) { defaultValue = "" } },
                ) {
                    val args = it.arguments!!
                    val uri = String(android.util.Base64.decode(args.getString("photoUri"), android.util.Base64.DEFAULT)).toUri()
                    PhotoPreviewScreen(uri, args.getString("from")!!, args.getString("to")!!, navController, mainViewModel)
                }
            }
        }
    }

    /** Replies land on the main looper and the queued dispatcher; both are run, a frame at a time, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
    }

    private fun history(): List<TranslationRecord> =
        runBlocking { ServiceLocator.translationService.getTranslationList(1, 50).getOrThrow().list }

    private fun latestToast(): String? = ShadowToast.getLatestToast()
        ?.let { ((it.view as ViewGroup).getChildAt(0) as TextView).text.toString() }

    /** From the camera button (the clickable in the middle of the bottom bar) to a picked photo on the preview. */
    private fun pickPhoto(jpeg: ByteArray, onCamera: () -> Unit = {}) {
        showTranslateTab()
        // The history icon shows once the signed-in user has loaded.
        waitFor { compose.onAllNodesWithContentDescription("历史记录").fetchSemanticsNodes().isNotEmpty() }
        val bar = compose.onNodeWithText("按住说中文").fetchSemanticsNode().boundsInRoot
        val camera = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.center.x < bar.left && it.boundsInRoot.bottom > bar.top }
        compose.onNode(SemanticsMatcher("camera button") { it.id == camera.id }).performClick()
        waitFor { compose.onAllNodesWithContentDescription("相册").fetchSemanticsNodes().isNotEmpty() }
        onCamera()

        // The gallery answers the pick with a content URI whose bytes are the test's photo.
        val uri = Uri.parse("content://media/external/images/media/${jpeg.size}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        compose.onNodeWithContentDescription("相册").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { compose.onAllNodesWithContentDescription("可裁剪的图片").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPhotoRotatedAndCroppedToItsTextComesBackAsATranslatedRecord() {
        // "你好朋友" above "学校", the whole page turned 45° back; a 45° turn in the preview sets it upright.
        val side = 400
        val page = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(page).apply {
            drawColor(android.graphics.Color.WHITE)
            val paint = Paint().apply { textSize = 64f; typeface = Typeface.createFromFile("src/main/res/font/alibaba_health.ttf") }
            drawText("你好朋友", 72f, 150f, paint)
            drawText("学校", 136f, 320f, paint)
        }
        val tilted = Bitmap.createBitmap(566, 566, Bitmap.Config.ARGB_8888)
        Canvas(tilted).apply {
            drawColor(android.graphics.Color.WHITE)
            rotate(-45f, 283f, 283f)
            drawBitmap(page, 83f, 83f, null)
        }
        pickPhoto(ByteArrayOutputStream().also { tilted.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray())

        compose.onNodeWithContentDescription("旋转").performClick()
        // Turned upright the picture is 800 px square with the page in its middle half: the
        // rectangle's corners are dragged in around "你好朋友", leaving "学校" and the black corners out.
        val cropper = compose.onNodeWithContentDescription("可裁剪的图片")
        val box = cropper.fetchSemanticsNode().boundsInRoot
        val image = minOf(box.width, box.height)
        val left = (box.width - image) / 2
        val top = (box.height - image) / 2
        fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) = cropper.performTouchInput {
            down(Offset(left + fromX * image, top + fromY * image))
            for (step in 1..10) moveTo(Offset(left + (fromX + (toX - fromX) * step / 10) * image, top + (fromY + (toY - fromY) * step / 10) * image))
            up()
        }
        drag(0.005f, 0.005f, 0.3f, 0.3f)
        drag(0.995f, 0.995f, 0.7f, 0.5f)
        compose.onNodeWithText("翻译").performClick()

        waitFor { history().isNotEmpty() }
        val record = history().single()
        assertEquals("你好朋友", record.word.filterNot { it.isWhitespace() })
        assertEquals("zh" to "uy", record.originalLang to record.targetLang)
        // Back on Main with the Translate tab chosen, whose history shows the new record.
        waitFor { mainViewModel.selectedTab.value == 1 }
        waitFor { compose.onAllNodesWithText(record.resultWord).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPhotoWithoutTextShowsTheErrorToastAndAddsNothing() {
        val blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        // A swipe to the right on the camera screen turns "汉译维" into "维译汉".
        pickPhoto(ByteArrayOutputStream().also { blank.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()) {
            compose.onNodeWithText("拍照翻译").performTouchInput { down(centerLeft); repeat(10) { moveBy(Offset(20f, 0f)) }; up() }
        }
        val args = navController.currentBackStackEntry!!.arguments!!
        assertEquals("uy" to "zh", args.getString("from") to args.getString("to"))
        compose.onNodeWithText("翻译").performClick()
        waitFor { latestToast() == "翻译失败" }
        assertTrue(history().isEmpty())
    }

    companion object {
        private var phoneCounter = 0
    }
}
