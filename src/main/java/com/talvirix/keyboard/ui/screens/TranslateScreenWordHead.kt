/*
 * Renders a translate screen in which the translation of the current input appears as a WordHead
 * at the top of a list, and speech release opens a paged dialog over the translation history. The
 * input text from TranslateViewModel keys a local map of cached results. A missing key shows a
 * placeholder holder that is handed to the view model through setTranslate. A key mapped to the
 * loading text shows a placeholder only. Any other value is parsed from JSON with Gson. WordHead
 * draws one TranslationObject in a loading layout until simplifiedHTML is filled, then in a full
 * layout whose audio and delete gestures are active only for a signed-in user.
 */
package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.rememberLoginLauncher
import com.talvirix.keyboard.network.model.User
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.AppTextField
import com.talvirix.keyboard.ui.components.AuthLoadingOverlay
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.LoadingDialog
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.TranslateViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.gson.Gson
import kotlinx.coroutines.launch

/**
 * Collects state from the view models, remembers holders for recording, the result dialog and the
 * pager index, and defines lambdas that route bar and keyboard events to login, navigation or
 * translation. The gesture handlers write swipeStart, swipeEnd and isExpanded. The dialog writes
 * historyIndex from the pager, and an effect keyed on it loads more history.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalFoundationApi::class)
@Composable
fun TranslateScreen(
    
    navController: NavController,
    mainViewModel: MainViewModel = viewModel(),
    userViewModel: UserViewModel = viewModel()
) {
    
    // Collected with the lifecycle and read as user.value in handlers, so a click sees the sign-in
    // state at the time of the click.
    val  user = userViewModel.user.collectAsStateWithLifecycle()

// 获取屏幕尺寸并设置响应式尺寸
    val configuration = LocalConfiguration.current
    // The spec is recomputed from the configuration on each composition, and the same object is
    // passed to the bar, every WordHead and the dialog cards.
    val spec = TranslateLayoutSpec.forScreen(
        configuration.screenHeightDp,
        configuration.screenWidthDp
    )



// 初始化ViewModel
    val translateViewModel = viewModel<TranslateViewModel>()

// 收集状态
    val translationHistory by translateViewModel.translationHistory.collectAsStateWithLifecycle()
    val isLoading by translateViewModel.isLoading.collectAsStateWithLifecycle()
    val hasMoreItems by translateViewModel.hasMoreItems.collectAsStateWithLifecycle()
    val isTranslating by translateViewModel.isTranslating.collectAsStateWithLifecycle()

// 初始化必要的依赖
    val context = LocalContext.current
    // Screen-level scope for audio coroutines started from the list heads.
    val scope = rememberCoroutineScope()
    val permissionState = rememberPermissionState(Manifest.permission.RECORD_AUDIO)
    val loginLauncher = rememberLoginLauncher(navController, userViewModel)

// 控制删除确认对话框的显示
    var showDeleteDialog = remember { mutableStateOf(false) }
    // Pending deletion, a history id held as a string; both dialog buttons clear it along with the
    // dialog flag.
    var deleteTarget = remember { mutableStateOf<String?>(null) }

    val focusManager = LocalFocusManager.current
    // One player serves every audio button here. Each play request resets it before loading a new
    // source, and the effect below releases it when the screen leaves composition.
    val player = remember { MediaPlayer() }

    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }


    // 添加缓存Map
    val wordMap = remember { mutableStateMapOf<String, String>() }

// 监听翻译结果
    val translateWordState by translateViewModel.translateWord.collectAsStateWithLifecycle()

// 语音和相机状态
    val isRecording = remember { mutableStateOf(false) }
    // Cleared at every accepted press and read at release; a null or blank value means nothing is
    // translated and no dialog opens.
    val recognizedText = remember { mutableStateOf<String?>(null) }
    // Opens the history pager dialog. It is set by a release that translates, and cleared at the
    // next accepted press.
    val showDialog = remember { mutableStateOf(false) }

// 对话框卡片索引状态
    val historyIndex = remember { mutableIntStateOf(0) }

    // True while the finger is above the press point during a drag; each pager page sets it back
    // to false as it composes.
    val isExpanded = remember { mutableStateOf(false) }


    // Press and current y of the speech gesture, reset to 0 at release.
    val swipeStart = remember { mutableFloatStateOf(0f) }
    val swipeEnd = remember { mutableFloatStateOf(0f) }

    // Runs once when the screen enters composition: it initialises the recorder service and loads
    // history only if a user is signed in then. A later sign-in does not rerun it.
    LaunchedEffect(Unit) {
        // 初始化语音识别Service
        ServiceLocator.initAudioRecordService(context)


        // 只有登录用户才加载历史记录
        if (user.value != null) {
            translateViewModel.loadTranslationHistory()
        }
    }

// 点击后的处理逻辑（如语音识别或相机）
    val onLogin: () -> Unit = {
        loginLauncher.launchGoogleLogin(
            context = context,
            isFromTranslateScreen = true
        ) {
            // The search key goes through onLogin, which hands launchGoogleLogin a callback that
            // translates translateWordState. The delegated state is read when the callback runs,
            // not when the lambda was built.
            translateViewModel.translate(translateWordState)
        }
    }

    // 相机按钮：未登录时先登录
    val onCameraClick: () -> Unit = {
        if (user.value == null) {
            // Signed-out users get login with an empty callback, so nothing follows the login
            // here. Signed-in users navigate to the camera route.
            loginLauncher.launchGoogleLogin(
                context = navController.context,
                isFromTranslateScreen = true
            ) { }
        } else {
            navController.navigate(NavigationRoutes.CAMERA)
        }
    }

    // 按下语音按钮：检查登录和录音权限后开始录音
    val onSpeechStart: (Float) -> Unit = { position ->
        if (user.value == null) {
            // Press handler shared by both speech controls. It checks login first and microphone
            // permission second, and resets state only after both pass. A refused check leaves
            // every holder as it was.
            loginLauncher.launchGoogleLogin(
                context = context,
                isFromTranslateScreen = true
            ) { }
        } else if (!permissionState.status.isGranted) {
            permissionState.launchPermissionRequest()
        } else {
            // Start and end both take the press position, so the drag begins at zero. Expansion,
            // pager index, recognized text and dialog are reset, so each recording starts from the
            // first history card with the dialog closed.
            swipeStart.floatValue = position
            swipeEnd.floatValue = position
            isExpanded.value = false
            historyIndex.intValue = 0
            recognizedText.value = null
            showDialog.value = false
            isRecording.value = true
        }
    }

    // 拖动语音按钮
    val onSpeechMove: (Float) -> Unit = { position ->
        swipeEnd.floatValue = position
        isExpanded.value = position < swipeStart.floatValue
    }

    // 松开语音按钮：未取消时翻译识别的文字
    val onSpeechEnd: (Boolean) -> Unit = { cancelled ->
        isRecording.value = false
        swipeStart.floatValue = 0f
        swipeEnd.floatValue = 0f
        val text = recognizedText.value
        if (!cancelled && !text.isNullOrBlank()) {
            // Release handler: the recording flag and swipe positions are cleared first. Only a
            // release that was not cancelled and has non-blank recognized text translates that
            // text and opens the history dialog.
            translateViewModel.translate(text)
            showDialog.value = true
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Transparent), contentAlignment = Alignment.TopStart) {

        // Background image stretched to the full width at the top, behind the content column.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(id = R.drawable.t_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
        Column(modifier = Modifier
            .fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .displayCutoutPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // Top bar with the history slot on the left and the language image on the right,
                // both sized from the spec.
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(spec.topBarPaddingDp.dp)
                    .height(spec.topBarHeightDp.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier
                        .width(spec.historySlotWidthDp.dp)
                        .height(spec.topBarHeightDp.dp), contentAlignment = Alignment.TopStart) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (user.value != null) {
                                Image(
                                    painter = painterResource(id = R.drawable.history),
                                    contentDescription = "历史记录",
                                    
                                    modifier = Modifier
                                        .size(spec.historyIconSizeDp.dp)
                                        .clickable {
                                            // The history icon is present only for a signed-in
                                            // user and navigates to the history route.
                                            navController.navigate(NavigationRoutes.TRANSLATION_HISTORY)
                                        },
                                    contentScale = ContentScale.Fit
                                )

                            }
                        }
                    }

                    // Language pair image with rounded corners and no click handler.
                    Box(modifier = Modifier
                        .width(spec.languageSwitchWidthDp.dp)
                        .height(spec.languageSwitchHeightDp.dp)
                        .clip(RoundedCornerShape(20.dp))) {
                        Image(
                            painter = painterResource(id = R.drawable.translate_btn),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // Every edit goes to the view model, and the list below recomposes with the new
                // text. The search key runs onLogin and then clears focus.
                AppTextField(
                    value = translateWordState,
                    onValueChange = { text ->
                        translateViewModel.updateTranslateWord(text)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(spec.inputHeightDp.dp)
                        .padding(spec.inputPaddingDp.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    placeholder = { },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 12.sp
                    ),
                    maxLines = 4,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        onLogin()
                        focusManager.clearFocus() // 点击搜索后收起键盘
                    }),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color(0xB3FFFFFF),
                        unfocusedContainerColor = Color(0xB3FFFFFF),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            // weight(1f) gives the list all the height left between the input area and the bottom
            // bar.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // 历史记录标题和内容
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {

                    // 当前输入文字的翻译结果
                    item {
                        // The head and its divider appear only while the input is non-empty.
                        if (translateWordState.isNotEmpty()) {
                            // A key missing from wordMap is treated as the first request for this
                            // text.
                            if (!wordMap.containsKey(translateWordState)) {
                                // 第一次请求
                                val translated = remember(translateWordState) {
                                    // The remember is keyed by the text, so a new holder is
                                    // created whenever the text changes and the same one is kept
                                    // while it stays. The view model and WordHead therefore share
                                    // one holder per text. The placeholder's text arguments are
                                    // the input itself.
                                    mutableStateOf(
                                        TranslationObject(
                                            translateWordState,
                                            translateWordState, null, null, ""
                                        )
                                    )
                                }
                                // onDelete is a no-op for this head, so a delete gesture on a
                                // placeholder has no effect.
                                WordHead(
                                    translated,
                                    userManager = com.talvirix.keyboard.auth.UserManager.getInstance(),
                                    onDelete = { _, _, _ -> },
                                    onTextClick = { text, textView, isPlaying ->
                                        if (text.toString() != context.getString(R.string.transalte_loading)) {
                                            // Audio sequence used by each head. Nothing happens
                                            // when the first argument's text equals the loading
                                            // string. When the caller reports playing, the player
                                            // is stopped and reset. The coroutine returns if the
                                            // holder has no audio URL; otherwise it resets, sets
                                            // the URL and prepares asynchronously. An exception
                                            // from any of these player calls is logged under the
                                            // Translate tag and the request is dropped.
                                            scope.launch {
                                                try {
                                                    if (isPlaying) {
                                                        player.stop()
                                                        player.reset()
                                                    }
                                                    // The URL is read from the holder when the tap
                                                    // happens, so a result written into the holder after
                                                    // composition is the one that plays.
                                                    val url = translated.value.to_audio_url
                                                    if (url.isNullOrEmpty()) return@launch
                                                    player.apply {
                                                        if (isPlaying) player.stop()
                                                        reset()

                                                        player.setDataSource(url)

                                                        // prepareAsync() buffers off the main thread and
                                                        // playback starts once prepared. A bad URL that
                                                        // setDataSource rejects is logged and dropped.
                                                        setOnPreparedListener { it.start() }
                                                        prepareAsync()
                                                    }
                                                } catch (e: Exception) {
                                                    Log.e(
                                                        "Translate",
                                                        "Audio play error: ${e.message}"
                                                    )
                                                }
                                            }
                                        }
                                    }, studyCount = "0", spec = spec, user = user.value
                                )
                                // setTranslate receives the same holder that WordHead reads and is
                                // called on every composition of this item. Whatever the view
                                // model stores into it redraws the head.
                                translateViewModel.setTranslate(translated)

                            } else {

                                // 从Map获取
                                val cachedTranslation = wordMap[translateWordState] ?: ""
                                // A cached value equal to the loading string marks a pending
                                // request. The head shows a placeholder, and the holder is not
                                // passed to the view model again.
                                if (cachedTranslation == context.getString(R.string.transalte_loading)) {
                                    val translated = remember(translateWordState) {
                                        mutableStateOf(
                                            TranslationObject(
                                                translateWordState,
                                                translateWordState, null, null, ""
                                            )
                                        )
                                    }
                                    // Same placeholder rendering and audio handling as the
                                    // first-request branch, with a no-op delete.
                                    WordHead(
                                        translated,
                                        userManager = com.talvirix.keyboard.auth.UserManager.getInstance(),
                                        onDelete = { _, _, _ -> },
                                        onTextClick = { text, textView, isPlaying ->
                                            if (text.toString() != context.getString(R.string.transalte_loading)) {

                                                scope.launch {
                                                    try {
                                                        if (isPlaying) {
                                                            player.stop()

                                                            player.reset()
                                                        }
                                                        val url = translated.value.to_audio_url
                                                        if (url.isNullOrEmpty()) return@launch
                                                        player.apply {
                                                            if (isPlaying) player.stop()
                                                            reset()

                                                            player.setDataSource(url)

                                                            setOnPreparedListener { it.start() }
                                                            prepareAsync()
                                                        }
                                                    } catch (e: Exception) {
                                                        Log.e(
                                                            "Translate",
                                                            "Audio play error: ${e.message}"
                                                        )
                                                    }
                                                }
                                            }
                                        }, studyCount = "0", spec = spec, user = user.value
                                    )

                                } else {
                                    // Any other cached value is JSON for a TranslationObject,
                                    // parsed once per text by the keyed remember. This head gets a
                                    // real onDelete that forwards the object and its two texts to
                                    // deleteTranslate.
                                    val translated = remember(translateWordState) {
                                        mutableStateOf(
                                            Gson().fromJson(
                                                cachedTranslation,
                                                TranslationObject::class.java
                                            )
                                        )
                                    }

                                    WordHead(
                                        translated = translated,
                                        userManager = com.talvirix.keyboard.auth.UserManager.getInstance(),
                                        onDelete = { item, displayText, definitionText ->
                                            translateViewModel.deleteTranslate(item, displayText, definitionText)
                                        },
                                        onTextClick = { obj, textView, isPlaying ->
                                            if (obj.toString() != context.getString(R.string.transalte_loading)) {
                                                scope.launch {
                                                    try {
                                                        if (isPlaying) {
                                                            player.stop()

                                                            player.reset()
                                                        }
                                                        val url = translated.value.to_audio_url
                                                        if (url.isNullOrEmpty()) return@launch
                                                        player.apply {
                                                            if (isPlaying) player.stop()
                                                            reset()

                                                            player.setDataSource(url)

                                                            setOnPreparedListener { it.start() }
                                                            prepareAsync()
                                                        }
                                                    } catch (e: Exception) {
                                                        Log.e(
                                                            "Translate",
                                                            "Audio play error: ${e.message}"
                                                        )
                                                    }
                                                }
                                            }
                                        }, studyCount = "0", spec = spec, user = user.value
                                    )


                                }


                            }
                            HorizontalDivider(
                                color = Color(0xFFff8947),
                            )
                        }
                    }


                }
            }

            // Both speech controls receive one press, move and release handler, so they act the
            // same. The last two positional arguments fill isRecording and currentLanguage, the
            // latter with recognizedText.
            SpeechAndCameraBar(
                onCameraClick,
                onSpeechStart,
                onSpeechMove,
                onSpeechEnd,
                onSpeechStart,
                onSpeechMove,
                onSpeechEnd,
                isRecording.value,
                recognizedText.value,
                spec = spec
            )


            // Overlay shown while the login launcher reports work in progress, placed in the
            // column after the bar.
            AuthLoadingOverlay(visible = loginLauncher.showAuthLoading)
            // Confirm deletes by deleteTarget when one is set. Both buttons close the dialog and
            // clear the target.
            if (showDeleteDialog.value) {
                ConfirmDialog(
                    title = stringResource(R.string.warning),
                    message = stringResource(R.string.delete_text),
                    confirmText = stringResource(R.string.confrim_ha),
                    cancelText = stringResource(R.string.cancel_yak),
                    onConfirm = {

                        deleteTarget.value?.let { targetId ->
                            translateViewModel.deleteHistoryTranslate(targetId)
                        }
                        showDeleteDialog.value = false
                        deleteTarget.value = null
                    },
                    onDismiss = {
                        showDeleteDialog.value = false
                        deleteTarget.value = null
                    })
            }

            // 翻译结果弹窗
            if (showDialog.value) {
                // The result dialog ignores dismiss requests and disables back and outside taps.
                // It stays until showDialog turns false, which happens at the next accepted press.
                Dialog(
                    onDismissRequest = { },
                    properties = DialogProperties(
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false
                    )
                ) {

                    // The page count is read from translationHistory.size through a lambda, so
                    // pages appear as more history loads. snapshotFlow copies each current page
                    // into historyIndex, which drives the load-more effect.
                    val pagerState = rememberPagerState { translationHistory.size }
                    LaunchedEffect(pagerState) {
                        snapshotFlow { pagerState.currentPage }.collect { page ->
                            historyIndex.intValue = page
                        }
                    }
                    // This scope belongs to the dialog's composition and shadows the screen scope
                    // inside it, so loads and audio started here are cancelled when the dialog
                    // closes.
                    val scope = rememberCoroutineScope()

                    val isTaskRunning =
                        remember { mutableStateOf(false) }
                    // Reruns on every page change. Page 0 with ten or fewer entries loads nothing.
                    // Otherwise a load starts when the page is one of the last two, fewer than 31
                    // entries are held, the view model reports more items and no load is running.
                    // Example: 10 entries on page 8 gives 8 ≥ 10 − 2, so
                    // loadMoreTranslationHistory is called with 10. At 31 entries no further loads
                    // start from here.
                    LaunchedEffect(historyIndex.intValue) {
                        val currentIndex = historyIndex.intValue
                        if (currentIndex == 0 && translationHistory.size <= 10) return@LaunchedEffect

                        if (currentIndex >= translationHistory.size - 2) {

                            if (translationHistory.size < 31 && hasMoreItems && !isTaskRunning.value) {
                                // 接近末尾且还有更多数据时加载更多

                                isTaskRunning.value = true

                                // The flag is set before the launch and cleared in
                                // invokeOnCompletion, which runs on success, failure or
                                // cancellation, so this effect never starts a second load while
                                // one is in flight.
                                scope.launch {

                                    translateViewModel.loadMoreTranslationHistory(10)


                                    kotlinx.coroutines.delay(1)

                                }
                                    .invokeOnCompletion { throwable ->
                                        isTaskRunning.value = false
                                    }
                            }
                        }


                    }
                    // Each page shows the history entry at its index as a card centred in the
                    // dialog.
                    HorizontalPager(
                        state = pagerState,
                    )
                    {

                        val item = translationHistory[it]
                        // Each page resets isExpanded as it composes.
                        isExpanded.value = false

                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Transparent)
                        ) {
                            // Card of the spec's height, centred, with rounded corners clipping a
                            // diagonal dark gradient that runs from the top-left toward
                            // Offset.Infinite.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(spec.historyCardHeightDp.dp)
                                    .align(Alignment.Center)
                                    .padding(horizontal = spec.historyCardHorizontalPaddingDp.dp)
                                    .clip(
                                        shape = RoundedCornerShape(16.dp)
                                    )
                                    .background(
                                        Brush.linearGradient(
                                            colors = listOf(
                                                Color(0xFF1A1C23),
                                                Color(0xFF2D3142)
                                            ),
                                            start = Offset.Zero,
                                            end = Offset.Infinite
                                        )
                                    )
                                    .aspectRatio(3f / 2f)
                                    .padding(spec.historyCardPaddingDp.dp),

                                verticalArrangement = Arrangement.SpaceEvenly,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Parsed from the entry's JSON once, when the page first composes.
                                // The copy button reads to_text from this holder.
                                val translated = remember {
                                    mutableStateOf(
                                        Gson().fromJson(item.translated, TranslationObject::class.java)
                                    )
                                }

                                // Delete forwards to deleteTranslate. Audio plays the entry's
                                // translations?.audioUrl rather than a URL from the parsed object,
                                // and the study count comes from the entry.
                                WordHead(
                                    translated = translated,
                                    userManager = com.talvirix.keyboard.auth.UserManager.getInstance(),
                                    onDelete = { item, displayText, definitionText ->
                                        translateViewModel.deleteTranslate(item, displayText, definitionText)
                                    },
                                    onTextClick = { obj, textView, isPlaying ->
                                        if (obj.toString() != context.getString(R.string.transalte_loading)) {
                                            scope.launch {
                                                try {
                                                    if (isPlaying) {
                                                        player.stop()

                                                        player.reset()
                                                    }
                                                    val url = item.translations?.audioUrl
                                                    if (url.isNullOrEmpty()) return@launch
                                                    player.apply {
                                                        // 停止和重置之前的播放状态
                                                        if (isPlaying) player.stop()
                                                        reset()

                                                        player.setDataSource(url)

                                                        setOnPreparedListener { it.start() }
                                                        prepareAsync()
                                                    }
                                                } catch (e: Exception) {
                                                    Log.e("Translate", "Audio play error: ${e.message}")
                                                }
                                            }
                                        }
                                    }, studyCount = item.studyCount.toString(), spec = spec, user = user.value
                                )
                                HorizontalDivider(
                                    color = Color(0xFFff8947),
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                                // Row of actions aligned to the end, holding only the copy button.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.End,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // 复制按钮
                                    ResponsiveText(
                                        text = stringResource(R.string.copy_text),
                                        style = MaterialTheme.typography.labelLarge.copy(
                                            color = Color(0xFF64B5F6),
                                            fontWeight = FontWeight.Bold
                                        ),
                                        modifier = Modifier
                                            .padding(horizontal = 12.dp)
                                            .clickable {
                                                // When the clipboard service is null nothing is
                                                // copied. Otherwise to_text is copied as plain text
                                                // under the label Translation.
                                                val clipboard =
                                                    ContextCompat.getSystemService(
                                                        context,
                                                        ClipboardManager::class.java
                                                    )
                                                clipboard?.setPrimaryClip(
                                                    ClipData.newPlainText(
                                                        "Translation",
                                                        translated.value.to_text
                                                    )
                                                )
                                            },
                                        color = Color(0xFF64B5F6)
                                    )


                                }
                            }


                        }
                    }


                }


            }
            // 翻译中的loading组件
            val translateLoading = isTranslating
            val loadingText = stringResource(R.string.transalte_loading)
            // LoadingDialog follows isTranslating; cancelling it asks the view model to cancel
            // translations.
            LoadingDialog(
                isVisible = translateLoading,
                message = loadingText,
                onCancel = {
                    // 取消翻译
                    translateViewModel.cancelTranslations()
                }
            )
        }
    }
}

/**
 * Draws one translation from a holder: the loading layout while simplifiedHTML is null or blank,
 * otherwise the full layout. The audio and delete gestures exist only when user is non-null.
 * onTextClick receives the object, the source text and whether audio should be treated as playing.
 * onDelete receives the object and both texts.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WordHead(
    translated: MutableState<TranslationObject>,
    userManager: com.talvirix.keyboard.auth.UserManager,
    onDelete: (item: TranslationObject, displayText: String?, definitionText: String) -> Unit,
    onTextClick: (TranslationObject, String, Boolean) -> Unit,
    studyCount: String,
    spec: TranslateLayoutSpec,
    user: User?
) {
    // Loading layout: source and target text with a static audio icon and no gestures. Short
    // screens get one source line and two target lines instead of two and three.
    if (translated.value.simplifiedHTML.isNullOrBlank()) {
        // 加载中的状态
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .padding(
                    horizontal = spec.wordHeadRowInnerPaddingDp.dp,
                    vertical = spec.wordHeadRowInnerPaddingDp.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ResponsiveText(
                text = translated.value.from_text,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = spec.wordHeadFromTextSp.sp
                ),
                color = Color(0xB3FFFFFF),

                maxLines = if (spec.isShortScreen) 1 else 2
            )

            // 播放按钮占位
            Image(
                painter = painterResource(id = R.drawable.audio_btn_icon),
                contentDescription = "播放",
                modifier = Modifier.size(spec.wordHeadAudioSizeDp.dp)
            )
        }

        // 加载中的文本
        ResponsiveText(
            text = translated.value.to_text,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = spec.wordHeadToTextSp.sp
            ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = Color(0xB3FFFFFF),
            maxLines = if (spec.isShortScreen) 2 else 3
        )
    } else {
        // 完成加载的状态
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .padding(
                    horizontal = spec.wordHeadRowInnerPaddingDp.dp,
                    vertical = spec.wordHeadRowInnerPaddingDp.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (user != null) {
                // isPlaying selects the icon, its description and the spin, and starts false. The
                // infinite transition turns 0 to 360 degrees every 1000 ms linearly, but the
                // rotation is applied only while isPlaying is true.
                val isPlaying = remember { mutableStateOf(false) }
                // 播放中的旋转动画
                val rotateAnim = rememberInfiniteTransition().animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing))
                )
                // A tap on the source text does nothing; a long press asks to delete this
                // translation.
                ResponsiveText(
                    text = translated.value.from_text,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = spec.wordHeadFromTextSp.sp
                    ),
                    modifier = Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = {
                            onDelete(
                                translated.value,
                                translated.value.from_text,
                                translated.value.to_text
                            )
                        }
                    ),
                    color = Color(0xB3FFFFFF),

                    maxLines = if (spec.isShortScreen) 1 else 2
                )

                // The description is chosen in order: playing first, then no audio yet according
                // to hasAudio, then the default.
                Image(
                    painter = painterResource(id = if (isPlaying.value) R.drawable.voice_play_icon else R.drawable.audio_btn_icon),
                    contentDescription = if (isPlaying.value) "播放中，点击取消" else if (!translated.value.hasAudio) "语音合成中，请稍等..." else "播放",
                    modifier = Modifier
                        .size(spec.wordHeadAudioSizeDp.dp)
                        .then(
                            if (isPlaying.value) {
                                Modifier.rotate(rotateAnim.value)
                            } else {
                                Modifier
                            }
                        )
                        .pointerInput(Unit) {
                            // pointerInput keyed on Unit keeps one detector for this element, and
                            // the handlers read translated.value when the gesture fires. A tap
                            // requests playback with isPlaying true; a long press requests
                            // deletion, as on the text.
                            detectTapGestures(
                                onTap = {
                                    onTextClick(translated.value, translated.value.from_text, true)
                                }, onLongPress = {

                                    onDelete(
                                        translated.value,
                                        translated.value.from_text,
                                        translated.value.to_text
                                    )
                                }
                            )
                        }

                )
            } else {
                // Signed-out users see the text and a static icon with no gestures.
                ResponsiveText(
                    text = translated.value.from_text,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = spec.wordHeadFromTextSp.sp
                    ),
                    color = Color(0xB3FFFFFF),

                    maxLines = if (spec.isShortScreen) 1 else 2
                )

                Image(
                    painter = painterResource(id = com.talvirix.keyboard.R.drawable.audio_btn_icon),
                    contentDescription = "播放",
                    modifier = Modifier.size(spec.wordHeadAudioSizeDp.dp)
                )
            }
        }

        // 显示翻译文本
        ResponsiveText(
            text = translated.value.to_text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = spec.wordHeadToTextSp.sp
            ),
            color = Color(0xB3FFFFFF),

            maxLines = if (spec.isShortScreen) 2 else 3
        )

        // The TTS row with the study count is left out in simplified mode. Its icon calls
        // onTextClick with isPlaying false, so the caller resets the player without stopping it
        // first.
        if (!translated.value.simplifiedModeEnabled) {
            Row(
                modifier = Modifier.fillMaxWidth(),

                verticalAlignment = Alignment.CenterVertically
            ) {
                TTS_ICON(onClick = {
                    onTextClick(translated.value, translated.value.from_text, false)
                }, size = spec.ttsIconSizeDp.dp, buttonSize = 0)

                // studyCount arrives as a preformatted string and is shown with a fixed suffix.
                Text(
                    text = "$studyCount 次",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = spec.wordHeadStudyCountSp.sp
                    ),
                    color = Color(0xB3FFFFFF)
                )
            }
        }

    }
}


/**
 * Preview with an empty body, so it renders nothing.
 */
@Preview
@Composable
private fun TranslateScreenPreview() {

}
