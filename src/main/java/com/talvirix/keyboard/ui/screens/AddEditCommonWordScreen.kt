package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.CommonWordViewModel

/**
 * 新建（phraseId 为 null）或编辑一条常用语。字数上限（常用语 500、关键词 10）和空值校验
 * 都在 CommonWordViewModel 里，校验失败的提示以 toast 显示；保存成功后返回列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditCommonWordScreen(navController: NavHostController, phraseId: Int?) {
    val context = LocalContext.current
    val viewModel: CommonWordViewModel = viewModel()
    val word by viewModel.word.collectAsStateWithLifecycle()
    val keyword by viewModel.keyword.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    // 字数在重组时读出（word/keyword 变化会触发重组），计数文字才随输入更新。
    val wordCharCount = viewModel.wordCharCount
    val keywordCharCount = viewModel.keywordCharCount
    val configuration = LocalConfiguration.current
    val spec = CommonWordEditorLayoutSpec.forScreen(configuration.screenHeightDp, configuration.screenWidthDp)
    val bottomInsetDp = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp().value.toInt() }

    var formInitialized by rememberSaveable(phraseId) { mutableStateOf(false) }
    LaunchedEffect(phraseId) {
        if (formInitialized && viewModel.editingPhraseId.value == phraseId) return@LaunchedEffect
        formInitialized = true
        viewModel.resetForm()
        if (phraseId != null) viewModel.loadPhraseForEdit(phraseId)
    }
    LaunchedEffect(error) {
        error?.let { KatipToast.showShort(context, it); viewModel.clearError() }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        TopAppBar(
            title = { Text(stringResource(R.string.user_phrase)) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(spec.contentPaddingDp.dp),
        ) {
            OutlinedTextField(
                value = word,
                onValueChange = viewModel::updateWord,
                placeholder = { Text(stringResource(R.string.keyword_content_input)) },
                supportingText = { Text("$wordCharCount/500") },
                modifier = Modifier.fillMaxWidth().height(spec.wordCardHeightDp.dp),
            )
            Spacer(Modifier.height(spec.sectionGapDp.dp))
            OutlinedTextField(
                value = keyword,
                onValueChange = viewModel::updateKeyword,
                placeholder = { Text(stringResource(R.string.keyword_input)) },
                supportingText = { Text("$keywordCharCount/10") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(spec.helperGapDp.dp))
            Text(stringResource(R.string.keyword_hint), fontSize = 13.sp, color = Color(0xFF6B7280))
            Spacer(Modifier.height(spec.helperButtonGapDp.dp))
            Button(
                enabled = !isLoading,
                onClick = { viewModel.submitForm { navController.popBackStack() } },
                modifier = Modifier.fillMaxWidth().height(spec.submitButtonHeightDp.dp),
            ) { Text(stringResource(R.string.confrim_ha)) }
            Spacer(Modifier.height(spec.totalBottomSpacerDp(bottomInsetDp).dp))
        }
    }
}
