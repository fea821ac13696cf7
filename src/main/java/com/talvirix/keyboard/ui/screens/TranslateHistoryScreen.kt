/*
 * Shows the signed-in user's favorited translations in a paged list, with a top bar for going back
 * and clearing records. Favorites, the loading flag and the more-items flag come from
 * TranslateViewModel as lifecycle-aware state, and the first load starts once on entry only if a
 * user is present; otherwise a login popup is shown. Every row gets the same shared holders: one
 * MediaPlayer, a playing-state map, the pending delete id and the delete-dialog flag. Row delete
 * buttons write those holders, and the confirm dialog here reads them to call deleteTranslation.
 */
package com.talvirix.keyboard.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.ui.components.BottomPopup
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.LoginBottomDialogContent
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.TranslateViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel

/**
 * 翻译收藏记录界面
 *
 * 展示已收藏的翻译历史记录，未登录时弹出登录提示。
 */
@Composable
fun TranslateHistoryScreen(
    navController: NavController,
    mainViewModel: MainViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    userViewModel: UserViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    // Only the value at the moment the entry effect runs decides between loading and the login
    // popup.
    val user by userViewModel.user.collectAsStateWithLifecycle()
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // TranslateViewModel survives recompositions and configuration changes.
    val translateViewModel = androidx.lifecycle.viewmodel.compose.viewModel<TranslateViewModel>()

    // 收藏相关数据
    // The rows read these as State objects, so each is kept beside its delegated value.
    val favoritedHistoryState = translateViewModel.favoritedHistory.collectAsStateWithLifecycle()
    val favoritedHistory by favoritedHistoryState
    val isFavoritedLoadingState = translateViewModel.isFavoritedLoading.collectAsStateWithLifecycle()
    val isFavoritedLoading by isFavoritedLoadingState
    // Kept only as a State object because nothing here reads its value; the rows get it to decide
    // whether to request another page.
    val hasMoreFavoritedItems = translateViewModel.hasMoreFavoritedItems.collectAsStateWithLifecycle()

    val context = androidx.compose.ui.platform.LocalContext.current
    val configuration = LocalConfiguration.current
    // All paddings and gaps below come from this spec. It is rebuilt from the current screen
    // height and width in dp, so a rotation gives new values.
    val layoutSpec = TranslateHistoryLayoutSpec.forScreen(configuration.screenHeightDp, configuration.screenWidthDp)
    val coroutineScope = rememberCoroutineScope()
    // Starts false so the list area is not covered before the entry effect has checked the user.
    var showLoginDialog by remember { mutableStateOf(false) }
    // The State holder is what the rows receive, so a row setting it to true recomposes this
    // screen and shows the confirm dialog.
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    // This holds the record chosen for deletion, or null when none is pending. Each row's delete
    // button sets it.
    val deleteRecordIdState = remember { mutableStateOf<Int?>(null) }
    var deleteRecordId by deleteRecordIdState
    // Only the top bar's clear icon sets this; the clear dialog resets it on both confirm and
    // cancel.
    var showClearDialog by remember { mutableStateOf(false) }
    // A single player for the whole screen. remember keeps the same instance across
    // recompositions, so all rows share it and one clip replaces another.
    val mediaPlayer = remember { MediaPlayer() }

    DisposableEffect(Unit) {
        onDispose {
            // Cleanup MediaPlayer
            mediaPlayer.stop()
            // After release the player cannot be reused, which is safe here because the remembered
            // instance leaves composition together with this effect.
            mediaPlayer.release()
        }
    }

    // 语音播放状态
    val playingStates = remember { mutableStateMapOf<Int, Boolean>() }

    // 页面打开时自动加载数据（如果登录）
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into composition. A user who logs in later
        // does not trigger a load from here.
        if (user == null) {
            showLoginDialog = true
        } else {
            // Runs in the effect's coroutine but only triggers the load; the spinner and rows then
            // follow the collected flows.
            translateViewModel.loadFavoritedHistory()
        }
    }

    // Fills the screen with the grey page color behind the white top bar and the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFEAECF4))
    ) {
        // The content box below takes the weight, so it fills whatever height the top bar and
        // spacer leave.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部栏
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Forced to left-to-right layout, so the back button stays on the left and the
                // clear icon on the right even in right-to-left locales.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(
                            horizontal = layoutSpec.topBarHorizontalPaddingDp.dp,
                            vertical = layoutSpec.topBarVerticalPaddingDp.dp
                        )
                ) {
                    // The cutout padding sits on the row, so the icons avoid the display cutout
                    // while the parent's white background still spans the full width.
                    Row(
                        modifier = Modifier
                            .displayCutoutPadding()
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 左侧：返回按钮
                        IconButton(
                            onClick = { navController.popBackStack() }
                        ) {
                            // The icon is drawn by a helper composable; the IconButton supplies
                            // the touch target and the pop action.
                            translateHistoryBackIcon()
                        }

                        // 中间：标题（收藏模式）
                        Text(
                            text = stringResource(R.string.favorite_title),
                            fontSize = 18.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = Color.Black
                        )

                        // 右侧：清空按钮
                        Box(
                            modifier = Modifier
                                .width(48.dp)
                                .clickable {
                                    // The dialog opens even when the list is empty or no user is
                                    // logged in.
                                    showClearDialog = true
                                }
                        ) {
                            // The contentDescription is a fixed string, so screen readers announce
                            // it as written in every locale.
                            androidx.compose.foundation.Image(
                                painter = androidx.compose.ui.res.painterResource(id = R.drawable.clear),
                                contentDescription = "清空记录",
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }

            // Separates the white top bar from the grey list area.
            Spacer(modifier = Modifier.height(layoutSpec.topContentGapDp.dp))

            // 内容区域
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = layoutSpec.listHorizontalPaddingDp.dp)
            ) {
                // 使用 LazyColumn 渲染收藏历史列表
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 0.dp),
                    contentPadding = PaddingValues(bottom = layoutSpec.listBottomContentPaddingDp.dp)
                ) {
                    // Each row is a TranslationCard with speech, copy, share, unfavorite and delete;
                    // nearing the end of the list loads the next page of favorites.
                    itemsIndexed(favoritedHistory) { index, _ ->
                        HistoryItemContent(
                            favoritedHistory, playingStates, coroutineScope, mediaPlayer, context,
                            translateViewModel, deleteRecordIdState, showDeleteDialogState,
                            favoritedHistoryState, hasMoreFavoritedItems, isFavoritedLoadingState
                        )(this, index)
                    }

                    // 加载中指示器
                    if (isFavoritedLoading) {
                        // Added after the rows, so while the next page loads the spinner shows at
                        // the bottom of the list.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(layoutSpec.loadingPaddingDp.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }

                    // 空状态提示
                    if (favoritedHistory.isEmpty() && !isFavoritedLoading) {
                        // Shown only when nothing is loading. On entry the list is empty and
                        // loading is true, so only the spinner appears; if the load returns zero
                        // items, the text replaces it.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(layoutSpec.emptyPaddingDp.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "暂无收藏记录",
                                    fontSize = 14.sp,
                                    color = Color.Gray
                                )
                            }
                        }
                    }
                }
            }

            // 登录拦截弹窗
            BottomPopup(
                showDialog = showLoginDialog,
                onDismiss = { },
                dismissOnOutsideClick = false,
                showDragHandle = false
            ) {
                // onDismiss does nothing and outside taps are disabled, so the popup closes only
                // through these two callbacks. Each one hides it before switching to the account
                // view or opening phone verification.
                LoginBottomDialogContent(
                    onLogin = {
                        showLoginDialog = false
                        mainViewModel.switchToAccount()
                    },
                    onPhoneLogin = {
                        showLoginDialog = false
                        navController.navigate(Screen.PhoneNumberVerification.createRoute(false))
                    }
                )
            }

            // 删除确认弹窗
            if (showDeleteDialog) {
                // Confirming with a null id only closes the dialog; nothing is deleted.
                ConfirmDialog(
                    title = stringResource(R.string.warning),
                    content = stringResource(R.string.delete_text),
                    confirmText = stringResource(R.string.confrim_ha),
                    cancelText = stringResource(R.string.cancel_yak),
                    onConfirm = {
                        showDeleteDialog = false
                        deleteRecordId?.let { recordId ->
                            translateViewModel.deleteTranslation(recordId)
                            // Cleared after the call, so a later dialog cannot act on an id that
                            // is no longer pending.
                            deleteRecordId = null
                        }
                    },
                    onCancel = {
                        showDeleteDialog = false
                        deleteRecordId = null
                    }
                )
            }

            // 清空确认弹窗
            if (showClearDialog) {
                // Confirming hides the dialog first and then calls clearTranslationHistory; the
                // list updates through the favoritedHistory flow.
                ConfirmDialog(
                    title = stringResource(R.string.warning),
                    content = stringResource(R.string.clear_text),
                    confirmText = stringResource(R.string.confrim_ha),
                    cancelText = stringResource(R.string.cancel_yak),
                    onConfirm = {
                        showClearDialog = false
                        translateViewModel.clearTranslationHistory()
                    },
                    onCancel = {
                        showClearDialog = false
                    }
                )
            }
        }
    }
}
