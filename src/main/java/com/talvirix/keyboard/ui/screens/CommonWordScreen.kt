package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.CommonWordViewModel

/**
 * 常用语列表：词语和关键词，滑到底加载下一页（页码从 0 起），删除前确认，点一条进入编辑，
 * 右上角添加进入新建。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonWordScreen(navController: NavHostController) {
    val context = LocalContext.current
    val viewModel: CommonWordViewModel = viewModel()
    val phrases by viewModel.commonWordPhrases.collectAsStateWithLifecycle()
    val hasMoreItems by viewModel.hasMoreItems.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val pendingDeleteId = remember { mutableStateOf<Int?>(null) }
    val listState = rememberLazyListState()

    // ViewModel 创建时已加载第 0 页；从编辑页返回时这里重新加载，列表才带上新增或修改的条目。
    var returned by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (returned) viewModel.loadCommonWordPhrases(true)
        returned = true
    }
    LaunchedEffect(error) {
        error?.let { KatipToast.showShort(context, it); viewModel.clearError() }
    }
    LaunchedEffect(listState, phrases.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last -> if (last != null && last >= phrases.size - 1 && hasMoreItems) viewModel.loadMorePhrases() }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        TopAppBar(
            title = { Text(stringResource(R.string.user_phrase)) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            actions = {
                IconButton(onClick = { navController.navigate(Screen.AddEditCommonWord.createRoute(null)) }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add))
                }
            },
        )
        if (phrases.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.user_phrase_empty), color = Color(0xFF9CA3AF))
            }
        } else {
            LazyColumn(state = listState, contentPadding = PaddingValues(16.dp)) {
                items(phrases, key = { it.id }) { phrase ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .clickable { navController.navigate(Screen.AddEditCommonWord.createRoute(phrase.id)) }
                            .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(phrase.word, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(phrase.keyword, fontSize = 13.sp, color = Color(0xFF6B7280))
                        }
                        IconButton(onClick = { pendingDeleteId.value = phrase.id }) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete), tint = Color(0xFF9CA3AF))
                        }
                    }
                }
            }
        }
    }

    pendingDeleteId.value?.let { id ->
        ConfirmDialog(
            title = stringResource(R.string.user_phrase),
            message = stringResource(R.string.delete_text_common),
            confirmText = stringResource(R.string.confrim_ha),
            dismissText = stringResource(R.string.cancel),
            onConfirm = {
                pendingDeleteId.value = null
                viewModel.deletePhrase(id)
            },
            onDismiss = { pendingDeleteId.value = null },
        )
    }
}
