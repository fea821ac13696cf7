/*
 * Hosts the app's Compose UI. The base context is localized before creation. onCreate normalizes
 * push extras, caches any invite code from a deep link, and builds content that shares two
 * activity-scoped view models with the navigation graph. A language listener, registered for the
 * life of the composition, recreates the activity so the new locale and layout direction take
 * effect. onStart clears badge state and does more push work only once the agreement is accepted.
 * onNewIntent repeats the push and invite handling, then turns one of three boolean extras into a
 * request on the same MainViewModel.
 */
package com.talvirix.keyboard

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.invite.InviteCodeStore
import com.talvirix.keyboard.navigation.SetupNavGraph
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.push.JPushClickRouter
import com.talvirix.keyboard.push.JPushHealthMonitor
import com.talvirix.keyboard.push.PushUnreadBadgeManager
import com.talvirix.keyboard.ui.theme.KatipTheme
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel

/**
 * 主 Activity
 *
 * 使用 Jetpack Compose 构建界面
 */
class MainActivity : ComponentActivity() {

    /** 语言管理器实例 */
    private lateinit var languageManager: LanguageManager

    /**
     * 附加语言设置到 Context
     */
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so the lateinit languageManager is set here;
        // onConfigurationChanged reads it and would throw if this assignment were skipped.
        languageManager = LanguageManager.getInstance(newBase)
        val localizedContext = languageManager.applyLanguage(newBase)
        super.attachBaseContext(localizedContext)
    }

    /**
     * 配置变化回调
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 更新语言配置
        languageManager.applyLanguageToResources(this)
    }

    /**
     * Extras are normalized first, so the invite handling that follows sees the normalized intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Normalize JPush intent extras before any handling
        JPushClickRouter.normalizeIntent(intent)

        // 处理邀请深链
        handleInviteDeepLink(intent)

        // 启用边到边显示
        enableEdgeToEdge()

        setContent {
            val context = LocalContext.current
            val languageManagerInstance = LanguageManager.getInstance(context)

            // 创建 ViewModel 实例
            val userViewModel: UserViewModel = viewModel()
            // viewModel() scopes both to this activity, so ViewModelProvider(this) in onNewIntent
            // returns this same MainViewModel and the composition observes its requests.
            val mainViewModel: MainViewModel = viewModel()

            // 跟踪语言变化的状态
            val currentIsUyghur = remember {
                // remember keeps this across recompositions but not across recreate(); each new
                // activity reads isUyghur() afresh.
                mutableStateOf(languageManagerInstance.isUyghur())
            }

            // 应用启动时检查 token 有效性，过期时重新加载用户信息
            LaunchedEffect(Unit) {
                // With a Unit key this runs once each time the content enters composition,
                // including after recreate().
                if (AuthManager.isLoggedIn(context) && AuthManager.isTokenExpired(context)) {
                    userViewModel.loadUserInfo()
                }
            }

            // 监听语言变化
            DisposableEffect(languageManagerInstance) {
                val listener = object : LanguageManager.OnLanguageChangeListener {
                    override fun onLanguageChanged(newLanguage: String, newIsUyghur: Boolean) {
                        // Flips the layout direction in the current composition before recreate()
                        // rebuilds the activity with the newly localized context.
                        currentIsUyghur.value = newIsUyghur
                        // 触发Activity重新创建以应用新的语言配置
                        recreate()
                    }
                }
                languageManagerInstance.addOnLanguageChangeListener(listener)
                // Removing the listener on dispose stops the shared manager from calling
                // recreate() on an activity that is already gone.
                onDispose {
                    languageManagerInstance.removeOnLanguageChangeListener(listener)
                }
            }

            KatipTheme {
                // 根据语言提供对应的布局方向
                CompositionLocalProvider(
                    LocalLayoutDirection provides if (currentIsUyghur.value) {
                        // Uyghur is laid out right-to-left; every other language is left-to-right.
                        LayoutDirection.Rtl
                    } else {
                        LayoutDirection.Ltr
                    }
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        val navController = rememberNavController()
                        SetupNavGraph(
                            navController = navController,
                            mainViewModel = mainViewModel,
                            userViewModel = userViewModel
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Badge state is cleared on every start, but notifications are cancelled and push health
        // is refreshed only after the user has agreed.
        if (AgreementPreference.hasAgreed(this)) {
            // Agreed: clear badges, cancel notifications and refresh push health
            PushUnreadBadgeManager.clearAllAndCancelNotifications(this)
            JPushHealthMonitor.refresh(this)
        } else {
            // Not agreed yet: only clear the badge state
            PushUnreadBadgeManager.clearAll(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent rather than the one that first
        // created the activity.
        setIntent(intent)
        JPushClickRouter.normalizeIntent(intent)

        // 处理邀请深链
        handleInviteDeepLink(intent)

        // 处理键盘设置跳转请求
        if (intent?.getBooleanExtra("OPEN_KEYBOARD_SETTINGS", false) == true) {
            // The extra is removed so the stored intent cannot fire the request again. The early
            // returns give priority: an intent carrying both OPEN_FOR_LOGIN and OPEN_TRANSLATE
            // only switches to the account tab.
            intent.removeExtra("OPEN_KEYBOARD_SETTINGS")
            val mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
            mainViewModel.requestOpenKeyboardSettings()
            return
        }
        // 处理登录跳转请求
        if (intent?.getBooleanExtra("OPEN_FOR_LOGIN", false) == true) {
            intent.removeExtra("OPEN_FOR_LOGIN")
            val mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
            mainViewModel.switchToAccount()
            return
        }
        // 处理文本翻译跳转请求
        if (intent?.getBooleanExtra("OPEN_TRANSLATE", false) == true) {
            intent.removeExtra("OPEN_TRANSLATE")
            val mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
            mainViewModel.switchToTranslate()
        }
    }

    /**
     * 处理邀请深链：提取并缓存邀请码
     *
     * 深链路径以 /d 开头，邀请码在 ref 参数中
     */
    private fun handleInviteDeepLink(intent: Intent?) {
        intent ?: return

        val uri = intent.data ?: return
        // Needs an exact host match and a path beginning with "/d". "/d?ref=X" matches, and so
        // does "/dx", because this is a plain prefix test.
        if (uri.host == "links.example" && uri.path?.startsWith("/d") == true) {
            val code = uri.getQueryParameter("ref")
            // A link with no ref parameter leaves any invite code cached earlier untouched.
            if (code != null) {
                InviteCodeStore.save(this, code)
                Log.d("MainActivity", "Invite deep link: cached ref=$code")
            }
        }
    }
}
