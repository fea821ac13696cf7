/*
 * Shows the account page: a header with a background image, an avatar and either the signed-in
 * user's name and ID or a login entry, over a white, rounded, scrollable list of actions. User
 * data, the loading flag and the unread count are collected from flows with lifecycle awareness,
 * so each new value recomposes the screen. On entry, effects load the system config on the IO
 * dispatcher, refresh the unread count, and reload the user when the token has expired. A second
 * effect, keyed on the current back stack entry, either reloads the user or logs out, depending on
 * the login state. Sizes come from one AccountLayoutSpec computed from the screen's dp size and
 * passed to every ListItem; both ListItem overloads draw through ListItemInternal.
 */
package com.talvirix.keyboard.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.rememberAsyncImagePainter
import com.talvirix.keyboard.R
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.auth.rememberLoginLauncher
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.push.PushUnreadBadgeManager
import com.talvirix.keyboard.ui.components.AuthLoadingOverlay
import com.talvirix.keyboard.viewmodel.UserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 账号界面
 */
@Composable
fun AccountScreen(
    navController: NavHostController,
    userViewModel: UserViewModel = viewModel()
) {
    // The context is captured by the click lambdas below and is used for the manager singletons,
    // the input method service and the dial intent.
    val context = LocalContext.current
    // The collected State is read during composition, so a new user value recomposes the header.
    val userState = userViewModel.user.collectAsStateWithLifecycle()
    // A null user is treated as signed out: the header shows the login entry, and tapping the
    // avatar does nothing.
    val user = userState.value
    // This instance is the one the language list item toggles when tapped.
    val languageManager = LanguageManager.getInstance(context)
    // While this is true, the avatar circle shows a spinner instead of the image.
    val isLoading = userViewModel.isLoading.collectAsStateWithLifecycle()
    val error = userViewModel.error.collectAsStateWithLifecycle()

    // 获取未读消息数量
    val unreadCount = PushUnreadBadgeManager.unreadCount.collectAsStateWithLifecycle()
    
    // 协程作用域
    val scope = rememberCoroutineScope()
    
    // 获取字符串资源
    val appName = stringResource(R.string.app_name)
    val userPrivacyPolicy = stringResource(R.string.user_privacy_policy)
    val thirdPartySdkInfo = stringResource(R.string.third_party_sdk_info)

    // One launcher serves both the header login entry and the share-promotion item. The header
    // reads its isLoginInProgress flag, and the overlay at the end of the screen reads its
    // showAuthLoading flag.
    val loginLauncher = rememberLoginLauncher(
        navController = navController,
        userViewModel = userViewModel
    )

    // 获取屏幕配置以计算响应式尺寸
    val configuration = LocalConfiguration.current
    // Reading LocalConfiguration subscribes this composable to configuration changes, so the spec
    // is recomputed after a rotation or resize. Height is passed first, then width.
    val layoutSpec = AccountLayoutSpec.forScreen(
        configuration.screenHeightDp,
        configuration.screenWidthDp
    )
    
    // The state is held in remember so it survives recomposition. loadSystemConfig receives the
    // state holder itself and writes into it.
    val systemConfig = remember { mutableStateOf<SystemConfigData?>(null) }

    // 加载系统配置
    LaunchedEffect(Unit) {
        // With a Unit key the effect runs once each time the screen enters composition, and it is
        // cancelled when the screen leaves. withContext moves the load off the main thread.
        withContext(Dispatchers.IO) {
            loadSystemConfig(systemConfig)
        }
    }

    // 页面初始化时检查token是否过期
    LaunchedEffect(Unit) {
        // The unread badge count is refreshed on every entry, before the token check and whatever
        // the login state.
        PushUnreadBadgeManager.refresh(context)
        // Because && short-circuits, isTokenExpired is only queried for a logged-in user. A reload
        // happens only when both checks hold.
        if (AuthManager.isLoggedIn(context) && AuthManager.isTokenExpired(context)) {
            userViewModel.loadUserInfo()
        }
    }

    // 处理认证状态变化
    val lifecycleOwner = navController.currentBackStackEntry
    // navController.currentBackStackEntry is read as a plain property during composition. The
    // effect therefore restarts only when a recomposition sees a different entry object than the
    // last run did.
    LaunchedEffect(lifecycleOwner) {
        // isLoggedIn is read again in each check rather than cached. A logged-in user is reloaded
        // from the view model.
        if (AuthManager.isLoggedIn(context)) {
            userViewModel.loadUserInfo()
        }
        // When not logged in, the view model's logout path runs instead, which keeps the user
        // state in line with AuthManager.
        if (!AuthManager.isLoggedIn(context)) {
            userViewModel.logout()
        }
    }

    // The outer Box layers its children in order, so the auth overlay added last is drawn above
    // the header and the list.
    Box(modifier = Modifier.fillMaxSize()) {
        // The header and the list are siblings in this Box, not a column. The list is placed only
        // by its own top padding, so any overlap with the header comes purely from the spec
        // values.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // 顶部背景图片（responsive height from spec）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layoutSpec.headerHeightDp.dp)
                    .align(Alignment.TopCenter)
            ) {
                // The image is drawn first inside the header Box, so the user column drawn after
                // it sits on top. Crop fills the spec height and may cut the image edges.
                Image(
                    painter = painterResource(id = R.drawable.account_top_bg),
                    contentDescription = "Account Top Background",
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop
                )

                // The empty Box at the top has only a height, and it pushes the avatar row down by
                // userTopSpacerDp.
                Column {
                    // 用户信息区域
                    // 顶部间距（responsive from spec）
                    Box(
                        modifier = Modifier.height(layoutSpec.userTopSpacerDp.dp)
                    )

                    // 头像区域
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 头像圆形背景
                        Box(
                            modifier = Modifier
                                .padding(layoutSpec.avatarPaddingDp.dp)
                                .size(layoutSpec.avatarSizeDp.dp)
                                .clip(CircleShape)
                                .border(2.dp, Color.White, CircleShape)
                                .background(Color(0xFF4A90E2))
                                .clickable {
                                    // Tapping the avatar opens user info only when a user is
                                    // loaded. When signed out the tap is consumed and nothing
                                    // happens.
                                    if (user != null) {
                                        // This is the same destination the edit icon opens.
                                        navController.navigate(Screen.UserInfo.route)
                                    }
                                }
                        ) {
                            // The loading flag takes priority over the avatar, so a spinner shows
                            // even while a cached user is present.
                            if (isLoading.value) {
                                // 加载状态
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(layoutSpec.avatarLoadingSizeDp.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // 头像图片
                                val painter = if (user?.avatar != null) {
                                    // Coil loads the avatar model asynchronously. A null user or a
                                    // null avatar falls through to the bundled drawable in the
                                    // else branch.
                                    rememberAsyncImagePainter(model = user!!.avatar)
                                } else {
                                    // This bundled drawable is also the fallback shown when signed
                                    // out.
                                    painterResource(id = R.drawable.img)
                                }
                                Image(
                                    painter = painter,
                                    contentDescription = "User Avatar",
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }

                        // 用户名和ID区域
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // This branch picks between the name-and-ID block and the login entry.
                            if (user != null) {
                                // 用户名
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(end = 23.dp), // 右边距23dp
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // 用户名文本
                                    Text(
                                        text = user.username ?: stringResource(R.string.default_username),
                                        color = Color.Black,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )

                                    // 编辑按钮（responsive size）
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // This icon is only composed inside the user != null branch,
                                    // so its click navigates without a further check.
                                    Image(
                                        painter = painterResource(id = R.drawable.edit),
                                        contentDescription = "编辑用户信息",
                                        modifier = Modifier
                                            .size(layoutSpec.editIconSizeDp.dp)
                                            .clickable {
                                                // This navigates to the same route as the avatar
                                                // click.
                                                navController.navigate(Screen.UserInfo.route)
                                            }
                                    )
                                }

                                // 用户ID
                                Text(
                                    text = stringResource(R.string.id_prefix) + (user.id ?: ""),
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = Color.Gray,
                                    fontSize = 14.sp
                                )
                            } else {
                                // 登录按钮
                                Box(
                                    modifier = Modifier.clickable(enabled = !loginLauncher.isLoginInProgress) {
                                        // clickable is disabled while a login is in progress, so
                                        // repeated taps cannot start a second launch.
                                        loginLauncher.launch()
                                    }
                                ) {
                                    // The grey colour mirrors the disabled state of the click
                                    // above.
                                    Text(
                                        text = stringResource(R.string.login),
                                        color = if (loginLauncher.isLoginInProgress) Color.Gray else Color.Black,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // 功能列表区域（全屏占位）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = layoutSpec.listStartPaddingDp.dp,
                        top = layoutSpec.listTopPaddingDp.dp,
                        end = layoutSpec.listEndPaddingDp.dp
                    )
                    .clip(RoundedCornerShape(layoutSpec.listCornerRadiusDp.dp))
                    .background(Color.White)
            ) {
                // 列表项（可滚动）
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    // 换个语言
                    ListItem(
                        startIcon = R.drawable.translate,
                        startText = stringResource(R.string.switch_language),
                        layoutSpec = layoutSpec
                    ) {
                        // 切换语言
                        languageManager.toggleLanguage()
                    }
                    
                    // 常用语
                    ListItem(
                        startIcon = R.drawable.words,
                        startText = stringResource(R.string.unread_messages),
                        endText = if (unreadCount.value > 0) unreadCount.value.accountUnreadText() else "",
                        layoutSpec = layoutSpec
                    ) {
                        // 跳转到常用语界面
                        navController.navigate(Screen.CommonWord.route)
                    }
                    
                    // 切换键盘
                    ListItem(
                        startIconVector = Icons.Filled.Keyboard,
                        startText = stringResource(R.string.switch_keyboard),
                        layoutSpec = layoutSpec
                    ) {
                        // 调用系统方法显示输入法选择器
                        try {
                            // The as? cast yields null instead of throwing if the service is not
                            // an InputMethodManager, and ?. then skips the picker call.
                            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            // The system shows its own picker for choosing among enabled input
                            // methods, and this app cannot see which one is chosen.
                            inputMethodManager?.showInputMethodPicker()
                        } catch (e: Exception) {
                            // A failure is only printed to the log, and nothing is shown to the
                            // user.
                            e.printStackTrace()
                        }
                    }
                    
                    // 关于与反馈
                    ListItem(
                        startIcon = R.drawable.share,
                        startText = stringResource(R.string.about_and_feedback),
                        layoutSpec = layoutSpec
                    ) {
                        // 分享应用
                        scope.launch {
                            // shareApp runs in the screen's remembered scope, so it is cancelled
                            // if the screen leaves composition. The app name passed in was read
                            // from resources during composition.
                            shareApp(context, "https://app.example/", appName)
                        }
                    }
                    
                    // 分享推广
                    ListItem(
                        startIconVector = Icons.Filled.Share,
                        startText = stringResource(R.string.share_promotion),
                        layoutSpec = layoutSpec
                    ) {
                        // Share promotion requires login. Without it the item starts the login
                        // flow instead, and the shown code does not navigate to the promotion
                        // screen afterwards.
                        if (AuthManager.isLoggedIn(context)) {
                            // This is reached only when AuthManager reports a login at tap time,
                            // not from the cached user state.
                            navController.navigate(Screen.SharePromotion.route)
                        } else {
                            // This uses the same launcher as the header login entry.
                            loginLauncher.launch()
                        }
                    }
                    
                    // 客服
                    ListItem(
                        startIcon = R.drawable.contact,
                        startText = stringResource(R.string.customer_service),
                        layoutSpec = layoutSpec
                    ) {
                        // Open customer service
                        scope.launch {
                            // openCustomerService runs in the same scope as the share action and
                            // is likewise cancelled when the screen leaves.
                            openCustomerService(context)
                        }
                    }
                    
                    // 手机号
                    ListItem(
                        startIcon = R.drawable.mobile,
                        startText = stringResource(R.string.mobile_number),
                        endText = "09000000000",
                        layoutSpec = layoutSpec
                    ) {
                        // 拨打手机号
                        val phoneNumber = "09000000000"
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is involved.
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse("tel:$phoneNumber")
                        }
                        try {
                            // If no activity can handle the dial intent, ActivityNotFoundException
                            // is caught and only logged.
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                    
                    // 键盘设置
                    ListItem(
                        startIconVector = Icons.Filled.Settings,
                        startText = stringResource(R.string.keyboard_settings_title),
                        layoutSpec = layoutSpec
                    ) {
                        // Keyboard settings open without any login check, unlike share promotion.
                        navController.navigate(Screen.KeyboardSettings.route)
                    }

                    // 关于我们
                    ListItem(
                        startIconVector = Icons.Outlined.Info,
                        startText = stringResource(R.string.about_us),
                        endText = "1.0.13",
                        layoutSpec = layoutSpec
                    ) {
                        // 跳转到关于我们界面
                        navController.navigate(Screen.About.route)
                    }

                    // 底部间距
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }

        // 登录流程的加载动画覆盖层
        AuthLoadingOverlay(
            isLoading = loginLauncher.showAuthLoading
        )
    }
}


/**
 * 列表项组件
 */
@Composable
fun ListItem(
    startIcon: Int,
    startText: String,
    endText: String = "",
    layoutSpec: AccountLayoutSpec = AccountLayoutSpec.forScreen(Int.MAX_VALUE),
    onClick: () -> Unit
) {
    // This overload takes a drawable resource ID and forwards it with a null vector. Its default
    // spec passes Int.MAX_VALUE as the only argument to forScreen.
    ListItemInternal(
        startIcon = startIcon,
        startIconVector = null,
        startText = startText,
        endText = endText,
        spec = layoutSpec,
        onClick = onClick
    )
}

/**
 * 列表项组件（使用ImageVector）
 */
@Composable
fun ListItem(
    startIconVector: ImageVector,
    startText: String,
    endText: String = "",
    layoutSpec: AccountLayoutSpec = AccountLayoutSpec.forScreen(Int.MAX_VALUE),
    onClick: () -> Unit
) {
    // This overload takes a vector icon and forwards it with a null resource ID. Otherwise it
    // behaves like the drawable overload.
    ListItemInternal(
        startIcon = null,
        startIconVector = startIconVector,
        startText = startText,
        endText = endText,
        spec = layoutSpec,
        onClick = onClick
    )
}

/**
 * 列表项内部实现
 */
@Composable
private fun ListItemInternal(
    startIcon: Int? = null,
    startIconVector: ImageVector? = null,
    startText: String,
    endText: String = "",
    spec: AccountLayoutSpec,
    onClick: () -> Unit
) {
    // The clickable Box wraps the whole row, and the inner Row fills the width, so the full width
    // and row height form the tap target.
    Box(
        modifier = Modifier.clickable {
            onClick()
        }
    ) {
        // 列表项行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(spec.listItemHeightDp.dp)
                .padding(horizontal = spec.listItemHorizontalPaddingDp.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧图标和文本
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 图标（responsive size）
                if (startIconVector != null) {
                    // A vector icon takes precedence if both icons are set, and it is tinted. If
                    // neither is set, no icon is drawn, but the gap after it still adds its width.
                    Icon(
                        imageVector = startIconVector,
                        contentDescription = null,
                        modifier = Modifier.size(spec.listItemIconSizeDp.dp),
                        tint = Color(0xFFB2BAC7)
                    )
                } else if (startIcon != null) {
                    // Drawable icons are drawn untinted. FillWidth scales them to the icon width
                    // inside the square size.
                    Image(
                        painter = painterResource(id = startIcon),
                        contentDescription = null,
                        modifier = Modifier.size(spec.listItemIconSizeDp.dp),
                        contentScale = ContentScale.FillWidth
                    )
                }
                
                // 间距（responsive）
                Box(modifier = Modifier.width(spec.listItemIconTextGapDp.dp))
                
                // 文本
                Text(
                    text = startText,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Color(0xFF121212),
                        fontSize = spec.listItemTextSizeSp.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            
            // 右侧文本和图标
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 右侧文本
                Text(
                    text = endText,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Color(0xFFB2BAC7),
                        fontSize = spec.listItemEndTextSizeSp.sp
                    )
                )
                
                // 间距（responsive）
                Box(modifier = Modifier.width(spec.listItemEndIconGapDp.dp))
                
                // The auto-mirrored arrow flips in right-to-left layouts, so it always points
                // toward the end side.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                    contentDescription = null,
                    modifier = Modifier.size(spec.listItemArrowIconSizeDp.dp),
                    tint = Color(0xFFB2BAC7)
                )
            }
        }
    }
}

/**
 * The unread count is capped for display: 5 gives "5", 99 gives "99", and 100 gives "99+". The
 * caller only uses it for counts above zero and shows empty text otherwise.
 */
private fun Int.accountUnreadText(): String {
    return if (this > 99) "99+" else this.toString()
}
