/*
 * Renders the phone sign-in screen: a top image, a phone input, a code input with a send button,
 * an agreement checkbox with tappable links, a login button and, outside binding mode, a WeChat
 * button. Field values, countdown, checkbox, loading and error all come from
 * PhoneNumberVerificationViewModel as lifecycle-aware state, and each edit goes straight back to
 * that ViewModel. The login tap picks one of three flows in a fixed order: a WeChat code first,
 * then phone binding, then plain login. Every successful flow navigates to Main and removes this
 * screen from the back stack. Link taps read a system config that is loaded once on the IO
 * dispatcher.
 */
package com.talvirix.keyboard.ui.screens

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.PendingHtmlContent
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.theme.KatipTheme
import com.talvirix.keyboard.ui.theme.appFontFamily
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.PhoneNumberVerificationViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 手机号验证页面
 */
@Composable
fun PhoneNumberVerificationScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel = viewModel(),
    isBindingPhone: Boolean = false,  // 标识是否是绑定手机号
    wechatCode: String = ""
) {
    // 使用专门的手机验证ViewModel
    val phoneViewModel: PhoneNumberVerificationViewModel = viewModel()

    // 收集状态
    val phoneNumber by phoneViewModel.phoneNumber.collectAsStateWithLifecycle()
    val verificationCode by phoneViewModel.verificationCode.collectAsStateWithLifecycle()
    val countdown by phoneViewModel.countdown.collectAsStateWithLifecycle()
    // isSendButtonEnabled does two jobs below: it picks the send button colour, and when it is
    // false it swaps the "send" label for the countdown seconds.
    val isSendButtonEnabled by phoneViewModel.isSendButtonEnabled.collectAsStateWithLifecycle()
    val isChecked by phoneViewModel.isChecked.collectAsStateWithLifecycle()
    val isLoading by phoneViewModel.isLoading.collectAsStateWithLifecycle()
    val error by phoneViewModel.error.collectAsStateWithLifecycle()

    // 协程作用域
    val coroutineScope = rememberCoroutineScope()

    // The context is used only to show toasts from click handlers and effects.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val scrollState = rememberScrollState()
    // Recomputed on each recomposition from the current screen size in dp, so every height, gap,
    // padding and button size below comes from one spec and follows rotation or resizing.
    val layoutSpec = PhoneVerificationLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )

    // Holds null until loadSystemConfig fills it. While it is null, tapping either agreement link
    // shows the "coming soon" toast instead of opening a page.
    val systemConfig = remember { mutableStateOf<SystemConfigData?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition and is
    // cancelled if it leaves. Dispatchers.IO keeps the load off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            loadSystemConfig(systemConfig)
        }
    }

    // Both strings are read here, outside buildAnnotatedString, because the click handler needs
    // them again as the page titles passed to PendingHtmlContent.
    val userAgreementText = stringResource(R.string.user_agreement)
    val privacyPolicyText = stringResource(R.string.user_privacy_policy)

    // 添加一个状态变量来跟踪上一次显示的错误消息
    var lastErrorShown by remember { mutableStateOf<String?>(null) }
    // 显示错误消息
    LaunchedEffect(error) {
        // The effect reruns only when error changes, and lastErrorShown also blocks a repeat. For
        // example, "A", then null, then "A" again shows one toast: null is skipped by let and
        // leaves lastErrorShown as "A", so the second "A" is suppressed.
        error?.let {
            // 只有当错误消息与上次显示的不同时才显示Toast
            if (it != lastErrorShown) {
                KatipToast.showShort(context, it)
                lastErrorShown = it
            }
        }
    }

    // 定义登录按钮点击事件
    val onLoginClick: () -> Unit = {
        // 优先处理微信登录流程
        if (wechatCode.isNotEmpty()) {
            // A non-empty wechatCode takes priority over isBindingPhone and skips the agreement
            // check. The success lambda runs only when the ViewModel reports success.
            phoneViewModel.wxLogin(wechatCode) {
                // 登录成功回调 - 跳转到主界面
                navController.navigate(Screen.Main.route) {
                    // switchToHome runs inside the NavOptions builder, so it runs when navigate is
                    // called. popUpTo with inclusive removes this screen as well, so Back from
                    // Main does not return here.
                    mainViewModel.switchToHome()
                    popUpTo(Screen.PhoneNumberVerification.route) { inclusive = true }
                }
            }
        } else if (isBindingPhone) {
            // 手机号绑定流程
            phoneViewModel.bindingPhone { 
                // 绑定成功回调 - 跳转到主界面
                navController.navigate(Screen.Main.route) {
                    mainViewModel.switchToHome()
                    popUpTo(Screen.PhoneNumberVerification.route) { inclusive = true }
                }
            }
        } else {
            // 普通登录流程
            if (isChecked) {
                // Plain login is the only flow gated on the checkbox. If it is unchecked, no
                // request is made and the toast below asks the user to agree first.
                phoneViewModel.login {
                    // 登录成功回调 - 跳转到主界面
                    navController.navigate(Screen.Main.route) {
                        mainViewModel.switchToHome()
                        popUpTo(Screen.PhoneNumberVerification.route) { inclusive = true }
                    }
                }
            } else {
                KatipToast.showShort(context, R.string.please_agree_terms)
            }
        }
    }

    // 发送验证码按钮点击事件
    val onSendCodeClick: () -> Unit = {
        if (isSendButtonEnabled && !isLoading) {
            // 直接调用ViewModel的发送验证码方法
            phoneViewModel.sendVerificationCode()
        }
    }

    // 微信登录按钮点击事件
    val onWeChatLoginClick: () -> Unit = {
        if (isChecked) {
            // Launched in the composition's coroutine scope, so the WeChat hand-off is cancelled
            // if the screen leaves composition. The agreement check above is done before
            // launching.
            coroutineScope.launch {
                handleWechatLogin(
                    context = context,
                    navController = navController,
                    viewModel = mainViewModel
                )
            }
        } else {
            KatipToast.showShort(context, R.string.please_agree_terms)
        }
    }

    // 可点击的协议文本
    val agreementAnnotatedString = buildAnnotatedString {
        // startIndex locates userAgreementText inside agreementText; if it is not found, indexOf
        // gives -1, which is coerced to 0. For example, with agreementText "Read Terms" and
        // userAgreementText "Terms", startIndex is 5 and endIndex is 10. The result is "Read ",
        // then 《Terms》, then 《privacy text》, and no tail, because endIndex equals the length.
        val agreementText = stringResource(R.string.agreement_user_agreement_check)
        val startIndex = agreementText.indexOf(userAgreementText).coerceAtLeast(0)
        val endIndex = startIndex + userAgreementText.length

        // 添加普通文本（指定永远不变的颜色#696969）
        withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
            // The text before the user agreement name uses a fixed grey that does not follow the
            // theme, unlike the link spans, which use the primary colour.
            append(agreementText.substring(0, startIndex))
        }
        withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
            // The opening and closing book-title brackets are added outside the annotation, so
            // tapping a bracket matches no tag and does nothing.
            append("《")
        }

        // 添加可点击的《用户服务协议》文本
        pushStringAnnotation(
            tag = "agreement",
            annotation = "user_agreement"
        )
        // Only this styled span is inside the "agreement" annotation pushed above. The onClick
        // handler finds it by tag at the tapped character offset.
        withStyle(
            style = SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontFamily = appFontFamily,
                textDecoration = TextDecoration.Underline
            )
        ) {
            // The link text is sliced from agreementText itself, so the visible wording matches
            // the localized sentence rather than userAgreementText.
            append(agreementText.substring(startIndex, endIndex))
        }
        // pop closes the "agreement" annotation, so the brackets and the privacy link that follow
        // do not carry that tag.
        pop()

        withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
            append("》")
        }

        // 添加普通文本（指定永远不变的颜色#696969）
        withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
            // The privacy link always comes directly after the user agreement link, whatever the
            // order of the two in agreementText.
            append("《")
        }
        // 添加可点击的《隐私政策》文本
        pushStringAnnotation(
            tag = "privacy",
            annotation = "user_privacy"
        )
        withStyle(
            style = SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontFamily = appFontFamily,
                textDecoration = TextDecoration.Underline
            )
        ) {
            // Unlike the agreement link, this uses privacyPolicyText directly rather than a slice
            // of agreementText.
            append(privacyPolicyText)
        }
        // Closes the "privacy" annotation, so the trailing text is not clickable.
        pop()

        withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
            append("》")
        }

        // 添加剩余的文本（指定永远不变的颜色#696969）
        if (endIndex < agreementText.length) {
            withStyle(style = SpanStyle(color = Color(0xFF696969), fontSize = 14.sp, fontFamily = appFontFamily)) {
                append(agreementText.substring(endIndex))
            }
        }
    }

    // imePadding comes before verticalScroll, so the soft keyboard shrinks the viewport and the
    // fields and login button can still be scrolled into view above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState)
    ) {
        // 顶部图片容器
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(layoutSpec.topImageHeightDp.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.top_bg),
                contentDescription = "Top Background",
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // 下方内容容器，填满剩余空间
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .offset(y = layoutSpec.contentOffsetYDp.dp)
                .padding(horizontal = layoutSpec.horizontalPaddingDp.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
                // 手机号输入框容器
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(layoutSpec.inputHeightDp.dp)
                        .clip(RoundedCornerShape(16.dp)) // 设置圆角为16dp
                        .background(Color(0xFFE9ECF3)) // 设置背景色为#E9ECF3
                        .padding(horizontal = layoutSpec.inputHorizontalPaddingDp.dp) // 设置内边距
                ) {
                    // The row places the icon, a fixed gap, and then the input, which takes all
                    // remaining width through weight(1f).
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.phone_number),
                            contentDescription = "phone number",
                            modifier = Modifier.size(layoutSpec.inputIconSizeDp.dp)
                        )
                        Spacer(modifier = Modifier.width(layoutSpec.inputIconGapDp.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // The ViewModel is the only holder of the phone text. The field shows
                            // what it emits, so any change made there is what appears.
                            PhoneNumberInput(
                                phoneNumber = phoneNumber,
                                onPhoneNumberChange = { phoneViewModel.updatePhoneNumber(it) },
                                placeholderText = stringResource(R.string.phone_number_input)
                            )
                        }
                    }
                }

                // The same verticalGapDp separates the two inputs and the inputs from the checkbox
                // row.
                Spacer(modifier = Modifier.height(layoutSpec.verticalGapDp.dp)) // 间距

                // 验证码输入框和发送按钮容器
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(layoutSpec.inputHeightDp.dp)
                        .clip(RoundedCornerShape(16.dp)) // 设置圆角为16dp
                        .background(Color(0xFFE9ECF3)) // 设置背景色为#E9ECF3
                        .padding(horizontal = layoutSpec.inputHorizontalPaddingDp.dp) // 设置内边距
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The code field reuses the row layout of the phone field and adds the
                        // send button at the end.
                        Image(
                            painter = painterResource(id = R.drawable.secret),
                            contentDescription = "phone number",
                            modifier = Modifier.size(layoutSpec.inputIconSizeDp.dp)
                        )
                        Spacer(modifier = Modifier.width(layoutSpec.inputIconGapDp.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // Digits are already filtered inside VerificationCodeInput before the
                            // ViewModel is updated.
                            VerificationCodeInput(
                                verificationCode = verificationCode,
                                onVerificationCodeChange = { phoneViewModel.updateVerificationCode(it) },
                                placeholderText = stringResource(R.string.vertify_code)
                            )
                        }

                        // The send button is always clickable. onSendCodeClick ignores taps unless
                        // sending is enabled and nothing is loading, and the colour mirrors that
                        // same condition.
                        Spacer(modifier = Modifier.width(layoutSpec.sendButtonGapDp.dp))

                        // 发送验证码按钮
                        Box(
                            modifier = Modifier
                                .width(layoutSpec.sendButtonWidthDp.dp)
                                .height(layoutSpec.sendButtonHeightDp.dp)
                                .clip(RoundedCornerShape(16.dp)) // 设置圆角为16dp
                                .background(
                                    if (isSendButtonEnabled && !isLoading) Color(0xFF0280FB) else Color(
                                        0xFFB2BAC7
                                    )
                                )
                                .clickable(onClick = onSendCodeClick),
                            contentAlignment = Alignment.Center
                        ) {
                            // While a request is loading, a small white spinner replaces the
                            // label, whatever the enabled state.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // When sending is disabled, the label shows the ViewModel's
                                // countdown with an "s" suffix; a countdown of 42, for example,
                                // shows "42s".
                                Text(
                                    text = if (isSendButtonEnabled) stringResource(R.string.send_code) else "${countdown}s",
                                    color = Color(0xFFFFFFFF),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(layoutSpec.verticalGapDp.dp)) // 间距

                // 用户协议复选框和文本
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The new value passed by the checkbox is ignored; toggleCheckbox flips the
                    // state held in the ViewModel, and that state drives isChecked here.
                    CircularCheckbox(
                        isChecked = isChecked,
                        onCheckedChange = { phoneViewModel.toggleCheckbox() }
                    )

                    // 用户协议文本（设置为可点击）
                    Spacer(modifier = Modifier.width(6.dp))
                    // ClickableText is deprecated in Compose, and the suppression keeps that
                    // warning off this call. A tap offset is matched against the string
                    // annotations built above.
                    @Suppress("DEPRECATION")
                    ClickableText(
                        text = agreementAnnotatedString,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        onClick = { offset ->
                            agreementAnnotatedString.getStringAnnotations(
                                tag = "agreement",
                                start = offset,
                                end = offset
                            )
                                .firstOrNull()?.let {
                                    // 点击了用户协议
                                    systemConfig.value?.userAgreement?.takeIf { it.isNotBlank() }
                                        ?.let { userAgreement ->
                                            PendingHtmlContent.setUrl(
                                                userAgreement,
                                                userAgreementText
                                            )
                                            // The HtmlContent route takes no arguments, so the URL
                                            // and title are stored in PendingHtmlContent before
                                            // navigating. A missing or blank userAgreement shows
                                            // the "coming soon" toast instead.
                                            navController.navigate(Screen.HtmlContent.route)
                                        }
                                        ?:KatipToast.showShort(context, R.string.toast_coming_soon)
                                }

                            agreementAnnotatedString.getStringAnnotations(
                                tag = "privacy",
                                start = offset,
                                end = offset
                            )
                                .firstOrNull()?.let {
                                    // 点击了隐私政策
                                    systemConfig.value?.userPrivacy?.takeIf { it.isNotBlank() }
                                        ?.let { privacy ->
                                            PendingHtmlContent.setUrl(
                                                privacy,
                                                privacyPolicyText
                                            )
                                            // Same hand-off for the privacy page: the URL comes
                                            // from userPrivacy and the title from
                                            // privacyPolicyText. A null config or a blank URL
                                            // falls through to the toast.
                                            navController.navigate(Screen.HtmlContent.route)
                                        }
                                        ?:KatipToast.showShort(context, R.string.toast_coming_soon)
                                }
                        }
                    )
                }

                // largeVerticalGapDp is used for each larger gap: around the login button, and
                // before the WeChat row.
                Spacer(modifier = Modifier.height(layoutSpec.largeVerticalGapDp.dp))

                // 登录按钮
                Box(
                    modifier = Modifier
                        .widthIn(max = layoutSpec.loginButtonWidthDp.dp)
                        .fillMaxWidth()
                        .height(layoutSpec.loginButtonHeightDp.dp)
                        .clip(RoundedCornerShape(16.dp)) // 设置圆角为16dp
                        .background(Color(0xFF0280FB)) // 设置背景色为#0280FB
                        .clickable(onClick = onLoginClick),
                    contentAlignment = Alignment.Center
                ) {
                    // The login button has no loading or disabled state of its own. Each tap calls
                    // onLoginClick, which picks the flow.
                    Text(
                        text = stringResource(R.string.login),
                        color = Color(0xFFFFFFFF),
                        fontSize = 14.sp
                    )
                }

                Spacer(modifier = Modifier.height(layoutSpec.largeVerticalGapDp.dp))

                // In binding mode the divider and the WeChat entry are hidden, so only the phone
                // flow is offered.
                if (!isBindingPhone) {
                    // 只有在非绑定手机号状态下才显示微信登录选项
                    // 分割线
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 10.dp)
                    )

                    // The gap is inside the branch, so it disappears together with the WeChat
                    // section.
                    Spacer(modifier = Modifier.height(layoutSpec.largeVerticalGapDp.dp))

                    // 第三方登录部分
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 微信登录图标容器
                        Box(
                            modifier = Modifier
                                .width(layoutSpec.socialContainerSizeDp.dp)
                                .height(layoutSpec.socialContainerSizeDp.dp)
                                .border(
                                    width = 1.dp,
                                    color = Color(0xFFE9ECF3),
                                    shape = RoundedCornerShape(75.dp)
                                )
                                .clickable(onClick = onWeChatLoginClick),
                            contentAlignment = Alignment.Center
                        ) {
                            // The description is null, so accessibility services have no label for
                            // the WeChat button.
                            Image(
                                painter = painterResource(id = R.drawable.wechat),
                                contentDescription = null,
                                modifier = Modifier.size(layoutSpec.socialIconSizeDp.dp)
                            )
                        }
                    }
                }
            }
    }
}

// 验证码输入框，只保留数字
@Composable
fun VerificationCodeInput(
    verificationCode: String,
    onVerificationCodeChange: (String) -> Unit,
    placeholderText: String = "请输入验证码"
) {
    // Every edit is reduced to its digits before it reaches the caller, so pasting "12a3" sends
    // "123". No length limit is applied here. The Phone keyboard type only shapes the soft
    // keyboard, which is why the filter is still needed. Done clears focus, which hides the
    // keyboard.
    val focusManager = LocalFocusManager.current

    // 定义文本样式
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        color = Color.Black // 设置文本颜色为黑色
    )

    // 使用带有placeholder的TextField
    TextField(
        value = verificationCode,
        onValueChange = { onVerificationCodeChange(it.filter { char -> char.isDigit() }) },
        modifier = Modifier
            .fillMaxSize(),
        textStyle = textStyle,
        placeholder = {
            Text(
                text = placeholderText,
                color = Color(0xFFB2BAC7),
                fontSize = 14.sp
            )
        },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        ),
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Phone
        ),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() }
        ),
        singleLine = true,
        maxLines = 1
    )
}

// 手机号输入框，只保留数字
@Composable
fun PhoneNumberInput(
    phoneNumber: String,
    onPhoneNumberChange: (String) -> Unit,
    placeholderText: String = "请输入手机号"
) {
    // Works like the code input: each change is filtered to digits, so "12 34" becomes "1234",
    // with no length cap. The caller's state is the only source of the shown value. The
    // transparent container and indicator colours let the rounded grey box drawn by the caller
    // show through.
    val focusManager = LocalFocusManager.current

    // 定义文本样式
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        color = Color.Black // 设置文本颜色为黑色
    )

    // 使用带有placeholder的TextField
    TextField(
        value = phoneNumber,
        onValueChange = { onPhoneNumberChange(it.filter { char -> char.isDigit() }) },
        modifier = Modifier
            .fillMaxSize(),
        textStyle = textStyle,
        placeholder = {
            Text(
                text = placeholderText,
                color = Color(0xFFB2BAC7),
                fontSize = 14.sp
            )
        },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        ),
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Phone
        ),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() }
        ),
        singleLine = true,
        maxLines = 1
    )
}

/**
 * 手机号验证页面预览
 * 用于在Android Studio中预览UI
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable
fun PhoneNumberVerificationScreenPreview() {
    // 创建预览用的导航控制器
    val navController = rememberNavController()

    // 使用主题包装预览内容
    KatipTheme {
        // 预览手机号验证页面
        PhoneNumberVerificationScreen(navController = navController)
    }
}
