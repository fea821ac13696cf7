package com.talvirix.keyboard.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.PendingHtmlContent

/**
 * 协议/隐私等法律页面：显示跳转前放进 PendingHtmlContent 的地址和标题。
 */
@Composable
fun HtmlContentScreen(navController: NavHostController) {
    // Read once, so a later setUrl for another page does not swap this one's content.
    val url = remember { PendingHtmlContent.url }
    val title = remember { PendingHtmlContent.title }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // Links stay inside this page instead of opening a browser.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
        )
    }
}
