package com.talvirix.keyboard.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvirix.keyboard.R
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.repository.WeChatShareContent
import com.talvirix.keyboard.repository.WeChatShareFailure
import com.talvirix.keyboard.repository.WeChatShareSuccess
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.SharePromotionViewModel
import kotlinx.coroutines.launch

/** 每页 20 人，与 SharePromotionViewModel 的 PAGE_SIZE 一致。 */
private const val REFERRAL_PAGE_SIZE = 20

/**
 * 邀请链接：MainActivity 把 links.example 上以 /d 开头、带 ref 参数的链接当作邀请深链，
 * 打开后缓存邀请码，注册时随请求带上。
 */
private fun inviteLink(inviteCode: String) = "https://links.example/download?ref=$inviteCode"

/**
 * 分享推广：我的邀请码（复制）、分享链接（复制、分享到微信）、链接二维码（保存到相册）、
 * 已邀请人数和被邀请列表（分页，每页 20）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharePromotionScreen(navController: NavHostController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val viewModel: SharePromotionViewModel = viewModel()
    val inviteInfo by viewModel.inviteInfo.collectAsStateWithLifecycle()
    val referrals by viewModel.referrals.collectAsStateWithLifecycle()
    val referralTotal by viewModel.referralTotal.collectAsStateWithLifecycle()
    val page = remember { mutableIntStateOf(1) }
    val inviteCode = inviteInfo?.inviteCode.orEmpty()
    val link = inviteLink(inviteCode)
    val qrBitmap = remember(link) { if (inviteCode.isEmpty()) null else qrCodeBitmap(link, 480) }

    LaunchedEffect(Unit) { viewModel.loadInviteInfo() }
    LaunchedEffect(page.intValue) { viewModel.loadReferrals(page.intValue) }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        TopAppBar(
            title = { Text(stringResource(R.string.share_promotion_title)) },
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = sharePromotionBackIcon) },
        )
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card {
                Text(stringResource(R.string.invite_code_label), fontSize = 14.sp, color = Color(0xFF6B7280))
                Text(inviteCode, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFF121212))
                Text(stringResource(R.string.share_invite_hint), fontSize = 12.sp, color = Color(0xFF9CA3AF))
                Button(
                    enabled = inviteCode.isNotEmpty(),
                    onClick = {
                        copyToClipboard(context, inviteCode)
                        KatipToast.showShort(context, R.string.toast_invite_code_copied)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
                    content = sharePromotionCopyButtonContent,
                )
            }

            Card {
                qrBitmap?.let {
                    Image(it.asImageBitmap(), contentDescription = stringResource(R.string.scan_qr_to_download), modifier = Modifier.size(180.dp))
                }
                Text(stringResource(R.string.scan_qr_to_download), fontSize = 13.sp, color = Color(0xFF6B7280))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(enabled = inviteCode.isNotEmpty(), onClick = {
                        copyToClipboard(context, link)
                        KatipToast.showShort(context, R.string.toast_link_copied)
                    }) { Text(stringResource(R.string.copy_share_link), fontSize = 13.sp) }
                    OutlinedButton(enabled = qrBitmap != null, onClick = {
                        val saved = qrBitmap != null && saveToGallery(context, qrBitmap, "katip-invite-$inviteCode.png")
                        KatipToast.showShort(context, if (saved) R.string.toast_qr_saved else R.string.toast_qr_save_failed)
                    }) { Text(stringResource(R.string.save_qr_image), fontSize = 13.sp) }
                }
                Button(
                    enabled = inviteCode.isNotEmpty(),
                    onClick = {
                        coroutineScope.launch {
                            val content = WeChatShareContent.WebPage(
                                url = link,
                                title = context.getString(R.string.share_app_title),
                                description = context.getString(R.string.share_app_description),
                            )
                            when (val result = WeChatManagerRepository.share(context, content)) {
                                is WeChatShareFailure -> KatipToast.showShort(context, result.message.ifEmpty { context.getString(R.string.toast_share_failed) })
                                WeChatShareSuccess -> KatipToast.showShort(context, R.string.toast_share_success)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.share_to_wechat)) }
            }

            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.my_referrals), fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    Text(
                        "${stringResource(R.string.invited_count)} ${inviteInfo?.referralCount ?: referralTotal}${stringResource(R.string.referral_count_unit)}",
                        fontSize = 13.sp,
                        color = Color(0xFF6B7280),
                    )
                }
                if (referrals.isEmpty()) {
                    Text(stringResource(R.string.no_referrals_yet), fontSize = 14.sp, color = Color(0xFF9CA3AF))
                }
                referrals.forEach { referral ->
                    Row(Modifier.fillMaxWidth()) {
                        Text(referral.username, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text(referral.createdAt.take(10), fontSize = 12.sp, color = Color(0xFF9CA3AF))
                    }
                }
                val pageCount = (referralTotal + REFERRAL_PAGE_SIZE - 1) / REFERRAL_PAGE_SIZE
                if (pageCount > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(enabled = page.intValue > 1, onClick = { page.intValue -= 1 }) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                        }
                        Text("${page.intValue}/$pageCount")
                        IconButton(enabled = page.intValue < pageCount, onClick = { page.intValue += 1 }) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

private fun copyToClipboard(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("invite", text))
}

/** 用 ZXing 把链接编码成黑白二维码位图。 */
private fun qrCodeBitmap(text: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) AndroidColor.BLACK else AndroidColor.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** 存入系统相册（Android 10 起写到 Pictures 目录，无需存储权限）。 */
private fun saveToGallery(context: Context, bitmap: Bitmap, name: String): Boolean = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures")
    }
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}.getOrDefault(false)
