/*
 * Renders one saved translation as a card with two blocks, the source text and the translated
 * text, each followed by a row of action buttons. Speaking, favoriting and deleting go to the
 * caller's callbacks, which receive either the text or the translation id. Copying and sharing are
 * handled inside the card: copying writes to the system clipboard, and sharing launches a WeChat
 * session share in a coroutine. The card's only local state records which speak button was pressed
 * last, so the caller's single isLoading flag puts a spinner on the right button. Each block is
 * laid out left-to-right if its text is Chinese and right-to-left otherwise.
 */
package com.talvirix.keyboard.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.R
import com.talvirix.keyboard.extensions.isChineseText
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.repository.WeChatShareContent
import com.talvirix.keyboard.repository.WeChatShareFailure
import com.talvirix.keyboard.repository.WeChatShareScene
import com.talvirix.keyboard.repository.WeChatShareSuccess
import kotlinx.coroutines.launch

/**
 * The card never changes isLoading, isFavorited or its list position itself. The spinner, the
 * filled star and removal all depend on the caller passing new values after onCampaignClick,
 * onFavoriteClick or onDeleteClick runs.
 */
@Composable
fun TranslationCard(
    id: Int,
    sourceText: String,
    targetText: String,
    isFavorited: Boolean,
    isLoading: Boolean = false,  // 翻译加载状态
    onCampaignClick: (String) -> Unit = {},  // 统一的语音点击回调，传入文本内容
    onFavoriteClick: (Int) -> Unit = {},  // 传入翻译ID
    onDeleteClick: (Int) -> Unit = {}     // 传入翻译ID
) {
    // This scope is tied to the composition, so a share still in progress is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current

    // ⚠️ 性能优化：只读取一次配置，两个文本字段都使用
    val pinyinEnabled = rememberCandidatePinyinEnabled()

    // 直接应用拼音字体样式，确保只读文本卡片能够正确显示拼音
    val sourceTextStyle = androidx.compose.material3.LocalTextStyle.current.forTranslationText(sourceText, usePinyinFont = pinyinEnabled)
    // The style is derived from the text itself, so the source and target blocks can end up with
    // different font treatment.
    val targetTextStyle = androidx.compose.material3.LocalTextStyle.current.forTranslationText(targetText, usePinyinFont = pinyinEnabled)

    // 用于记录哪个按钮触发了点击（0=无，1=源文本按钮，2=翻译文本按钮）
    var loadingButtonIndex by remember { mutableIntStateOf(0) }

    // 分享回调 - 微信分享
    val onShareClick: (String) -> Unit = { textToShare ->
        scope.launch {
            // The share runs inside the launched coroutine rather than directly in the click
            // handler, and the toast is shown only after it returns a result.
            val result = WeChatManagerRepository.share(
                context,
                WeChatShareContent.Text(textToShare),
                WeChatShareScene.SESSION
            )

            // A failure shows the message carried by the result, while success shows a fixed
            // string resource.
            when (result) {
                is WeChatShareFailure -> {
                    KatipToast.showShort(context, result.message)
                }
                // WeChatShareSuccess is matched by equality, not by type, so it is compared as a
                // single object.
                WeChatShareSuccess -> {
                    KatipToast.showShort(context, R.string.toast_share_success)
                }
            }
        }
    }

    // 复制回调
    val onCopyClick: (String) -> Unit = { textToCopy ->
        if (textToCopy.isNotBlank()) {
            // The clipboard service is fetched on each copy rather than held, so nothing outlives
            // the click.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                context.getString(R.string.overlay_clipboard_label),
                textToCopy
            )
            // This replaces whatever was on the primary clipboard before.
            clipboard.setPrimaryClip(clip)
            KatipToast.showShort(context, R.string.overlay_copy_success)
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        // Each block wraps both its text and its button row in a layout direction. For non-Chinese
        // text, Arrangement.Start and the button order mirror to the right edge. For example, an
        // English source puts the speak button rightmost, while a Chinese target keeps it
        // leftmost.
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // 源文本行
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.ui.platform.LocalLayoutDirection provides
                    if (sourceText.isChineseText()) androidx.compose.ui.unit.LayoutDirection.Ltr
                    else androidx.compose.ui.unit.LayoutDirection.Rtl
            ) {
                // 文本框
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = sourceText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        style = sourceTextStyle,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }

                // 功能按钮行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The isLoading check repeats enabled = !isLoading as a second guard against a
                    // click that arrives while loading.
                    IconButton(
                        onClick = {
                            if (!isLoading) {
                                loadingButtonIndex = 1
                                onCampaignClick(sourceText)
                            }
                        },
                        enabled = !isLoading
                    ) {
                        // Only the pressed button spins. For example, if the index is 1 and
                        // isLoading is true, the source button shows the spinner while the target
                        // speak button keeps its icon but stays disabled.
                        if (isLoading && loadingButtonIndex == 1) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Sizing matches the spinner at 18dp, so the button does not jump when
                            // the two swap.
                            Image(
                                painter = painterResource(id = R.drawable.campaign),
                                contentDescription = "语音播放",
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }

                    // 复制按钮 - 使用系统默认剪贴板
                    IconButton(onClick = { onCopyClick(sourceText) }) {
                        Image(
                            painter = painterResource(id = R.drawable.copy),
                            contentDescription = "复制",
                            modifier = Modifier.size(18.dp)
                        )
                    }

                    // Share is never disabled by isLoading, so it works during speech loading, as
                    // copy does.
                    IconButton(onClick = { onShareClick(sourceText) }) {
                        Image(
                            painter = painterResource(id = R.drawable.share),
                            contentDescription = "分享",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }

            // 目标文本行
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.ui.platform.LocalLayoutDirection provides
                    if (targetText.isChineseText()) androidx.compose.ui.unit.LayoutDirection.Ltr
                    else androidx.compose.ui.unit.LayoutDirection.Rtl
            ) {
                // 文本框
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This uses 8dp bottom padding, compared with 4dp under the source text, which
                    // leaves more space above the last button row.
                    Text(
                        text = targetText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        style = targetTextStyle,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                // 功能按钮行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mirrors the source speak button, using index 2, so both buttons share one
                    // isLoading flag without both showing spinners.
                    IconButton(
                        onClick = {
                            if (!isLoading) {
                                loadingButtonIndex = 2
                                onCampaignClick(targetText)
                            }
                        },
                        enabled = !isLoading
                    ) {
                        if (isLoading && loadingButtonIndex == 2) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.campaign),
                                contentDescription = "语音播放",
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }

                    // 复制按钮 - 使用系统默认剪贴板
                    IconButton(onClick = { onCopyClick(targetText) }) {
                        Image(
                            painter = painterResource(id = R.drawable.copy),
                            contentDescription = "复制",
                            modifier = Modifier.size(18.dp)
                        )
                    }

                    IconButton(onClick = { onShareClick(targetText) }) {
                        Image(
                            painter = painterResource(id = R.drawable.share),
                            contentDescription = "分享",
                            modifier = Modifier.size(18.dp)
                        )
                    }

                    // The star drawable is chosen only from isFavorited, so tapping has no visible
                    // effect until the caller recomposes the card with the new value.
                    IconButton(
                        onClick = { onFavoriteClick(id) }
                    ) {
                        androidx.compose.foundation.Image(
                            painter = androidx.compose.ui.res.painterResource(
                                id = if (isFavorited) R.drawable.start_s else R.drawable.start
                            ),
                            contentDescription = "收藏",
                            modifier = Modifier.size(18.dp)
                        )
                    }

                    // Passes the same id as favorite does. The card keeps showing until the caller
                    // stops composing it.
                    IconButton(
                        onClick = { onDeleteClick(id) }
                    ) {
                        // Unlike the other buttons, which use Image, this one uses Icon, which
                        // tints the drawable with the current content color.
                        Icon(
                            painter = androidx.compose.ui.res.painterResource(id = R.drawable.delete),
                            contentDescription = "删除",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }
    }
}
