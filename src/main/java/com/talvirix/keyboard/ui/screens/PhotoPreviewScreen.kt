/*
 * Shows a picked photo full screen, lets the user rotate and crop it, then uploads the crop and
 * starts an OCR translation. One composable owns all the state holders and hands them to the two
 * private helpers: loading fills originalBitmap and rotatedBitmap, rotateBitmap rebuilds
 * rotatedBitmap from originalBitmap, and ImageCrop works on rotatedBitmap. Pressing the translate
 * button sets needsUpload and opens the cropper. The crop callback checks that flag before calling
 * uploadImage. uploadImage toggles isUploading around the network calls, and on success it
 * navigates back to the main route.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import coil.Coil
import coil.request.ImageRequest
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.ImageCrop
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.components.LoadingDialog
import com.talvirix.keyboard.ui.theme.KatipTheme
import com.talvirix.keyboard.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The caller passes from and to unchanged to the OCR request. mainViewModel may be null, and then
 * the switch to the translate tab is skipped.
 */
@Composable
fun PhotoPreviewScreen(
    photoUri: Uri?,
    from: String = "",
    to: String = "",
    navController: NavController,
    mainViewModel: MainViewModel? = null,
) {
    // cropBitmap keeps the most recent crop from ImageCrop, whether or not that crop went on to be
    // uploaded.
    val cropBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val showCropper = remember { mutableStateOf(false) }
    val needsUpload = remember { mutableStateOf(false) }
    // 上传状态
    val isUploading = remember { mutableStateOf(false) }
    // These hold the upload response between a successful upload and the end of the OCR request,
    // and each OCR branch that finishes normally resets them to null.
    val uploadResultUrl = remember { mutableStateOf<String?>(null) }
    val uploadResultPath = remember { mutableStateOf<String?>(null) }
    // 旋转角度及原始/旋转后的位图
    val rotation = remember { mutableFloatStateOf(0f) }
    // originalBitmap stays as loaded, and every rotation is computed from it, while rotatedBitmap
    // is what the cropper shows and crops.
    val originalBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val rotatedBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // It starts true so the spinner is on screen before the loading effect has had a chance to
    // run.
    val isLoading = remember { mutableStateOf(true) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Sizes, paddings and the button fraction all come from this spec, chosen from the current
    // screen height and width in dp.
    val layoutSpec = PhotoPreviewLayoutSpec.forScreen(configuration.screenHeightDp, configuration.screenWidthDp)
    // The scope is tied to this composition, so an upload started here is cancelled if the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, this runs once each time the screen enters composition, and it switches the
    // window to edge-to-edge with hidden bars.
    LaunchedEffect(Unit) {
        // The safe cast gives null when the context is not an Activity instance, and then the
        // window is left unchanged.
        val activity = context as? android.app.Activity
        if (activity != null) {
            try {
                val window = activity.window

                // 使用 WindowCompat 适配新的 Window Insets API
                WindowCompat.setDecorFitsSystemWindows(window, false)

                // 获取 WindowInsetsController
                val controller = WindowCompat.getInsetsController(window, window.decorView)

                // 隐藏状态栏和导航栏
                controller.hide(WindowInsetsCompat.Type.statusBars())
                // Both status and navigation bars are hidden, which is why the toolbar and the
                // bottom bar still add their own inset padding for when the bars are revealed.
                controller.hide(WindowInsetsCompat.Type.navigationBars())

                // 设置亮色/暗色图标（false 表示使用白色图标）
                controller.isAppearanceLightStatusBars = false
                controller.isAppearanceLightNavigationBars = false

                // 透明化系统栏颜色
                @Suppress("DEPRECATION")
                window.statusBarColor = Color.Transparent.toArgb()

                @Suppress("DEPRECATION")
                window.navigationBarColor = Color.Transparent.toArgb()
            } catch (e: Exception) {
                // A failure here is only logged, so the photo still loads even if the window
                // cannot be styled.
                Log.e("PhotoPreviewScreen", "Error setting system UI visibility", e)
            }
        }
    }

    // Keyed on photoUri, so a new URI reloads the bitmaps and any rotation is applied to the new
    // image on the next tap.
    LaunchedEffect(photoUri) {
        // With no URI there is nothing to load, and the spinner is cleared so ImageCrop is shown
        // with a null bitmap.
        if (photoUri == null) {
            isLoading.value = false
            return@LaunchedEffect
        }

        // This sets the spinner again for the case where the URI changes after a previous load.
        isLoading.value = true
        try {
            // 使用 Coil 加载图片
            val imageRequest =
                ImageRequest
                    .Builder(context)
                    .data(photoUri)
                    .allowHardware(false) // 禁用硬件位图，确保可以访问像素
                    .build()

            // execute suspends until Coil finishes and reports a missing image as a null drawable
            // instead of throwing.
            val result = Coil.imageLoader(context).execute(imageRequest)
            val drawable = result.drawable
            if (drawable != null) {
                // toBitmap gives a software bitmap here because hardware bitmaps were disabled,
                // which both Matrix rotation and JPEG compression need.
                val bitmap = drawable.toBitmap()
                originalBitmap.value = bitmap.asImageBitmap()
                // Both holders start from the same bitmap, so the crop area shows the unrotated
                // photo until the first rotate tap.
                rotatedBitmap.value = originalBitmap.value
                isLoading.value = false
                return@LaunchedEffect
            }

            // 如果 Coil 失败，在 IO 线程中回退到旧的方法
            withContext(Dispatchers.IO) {
                // The fallback gets the same three state holders and runs on the IO dispatcher,
                // because it is only reached when Coil returned no drawable.
                loadPhotoBitmaps(context, photoUri, originalBitmap, rotatedBitmap, isLoading)
            }
        } catch (e: Exception) {
            // Any load error leaves the bitmaps as they were and only stops the spinner.
            e.printStackTrace()
            isLoading.value = false
        }
    }

    // The column stacks a top toolbar, a weighted image area and a fixed-height bottom bar on a
    // dark background.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF121212)),
    ) {
        // 无论RTL还是LTR，总是使用LTR方向显示工具栏
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // SpaceBetween with two children pins the back button to the left edge and the rotate
            // button to the right edge.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .displayCutoutPadding()
                        .padding(
                            horizontal = layoutSpec.topHorizontalPaddingDp.dp,
                        ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // 返回按钮 - 始终在左侧
                Box(
                    modifier =
                        Modifier.clickable {
                            // The back button only pops this screen, and it leaves any crop or
                            // upload state behind.
                            navController.popBackStack()
                        },
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }

                // 旋转按钮 - 始终在右侧
                Box(
                    modifier =
                        Modifier.clickable {
                            // Every tap adds 45 degrees, and the next ImageCrop recomposition
                            // picks up the new rotatedBitmap.
                            rotateBitmap(originalBitmap, rotation, rotatedBitmap)
                        },
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.RotateRight,
                        contentDescription = "旋转",
                        tint = Color.White,
                    )
                }
            }
        }

        // The weight lets the image area take whatever height is left after the toolbar and the
        // bottom bar are measured.
        Box(Modifier.weight(1f)) {
            // The spinner and the cropper take turns in the same area, so ImageCrop is only
            // composed once loading has finished.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else {
                // The crop flag drives ImageCrop, and onCropSuccess resets that flag, so each
                // press of the translate button asks for exactly one crop.
                ImageCrop(
                    bitmap = rotatedBitmap.value,
                    onCropSuccess = { croppedBitmap ->
                        cropBitmap.value = croppedBitmap
                        showCropper.value = false
                        // 裁剪完成后自动上传
                        if (needsUpload.value) {
                            // The flag is cleared before uploading so that a further onCropSuccess
                            // call does not send the same image again.
                            needsUpload.value = false
                            uploadImage(
                                from = from,
                                to = to,
                                scope = coroutineScope,
                                context = context,
                                isUploading = isUploading,
                                uploadResultUrl = uploadResultUrl,
                                uploadResultPath = uploadResultPath,
                                mainViewModel = mainViewModel,
                                navController = navController,
                                bitmap = croppedBitmap,
                            )
                        }
                    },
                    crop = showCropper.value,
                )
            }
        }

        // 底部按钮栏
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(layoutSpec.bottomBarHeightDp.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // 按钮垂直居中
            Row(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(
                            horizontal = layoutSpec.bottomHorizontalPaddingDp.dp,
                        ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 翻译按钮
                Box(
                    modifier =
                        Modifier
                            .clickable {
                                // The flag is set before the cropper opens so that onCropSuccess sees
                                // it and uploads. A crop that happens without this button does not
                                // upload.
                                needsUpload.value = true
                                // Opening the cropper is only a state change, and the crop itself
                                // happens inside ImageCrop when it sees crop become true.
                                showCropper.value = true
                            }.fillMaxWidth(layoutSpec.primaryButtonWidthFraction)
                            .height(layoutSpec.primaryButtonHeightDp.dp)
                            .clip(RoundedCornerShape(layoutSpec.primaryButtonCornerRadiusDp.dp))
                            .background(MaterialTheme.colorScheme.primary),
                ) {
                    // SpaceEvenly with a single Text child centres the label horizontally inside
                    // the rounded button.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 翻译按钮文字
                        Text(
                            text = stringResource(R.string.translate),
                            color = Color.White,
                            fontSize = layoutSpec.primaryButtonFontSizeSp.sp,
                        )
                    }
                }
            }
        }
    }

    // 上传进度 LoadingDialog
    LoadingDialog(
        isLoading = isUploading.value,
        message = stringResource(R.string.transalte_loading),
        onDismiss = {
            // 上传时不允许关闭
        },
    )
}

// 旋转位图函数
private fun rotateBitmap(
    originalBitmapState: MutableState<ImageBitmap?>,
    rotationState: MutableFloatState,
    rotatedBitmapState: MutableState<ImageBitmap?>,
) {
    // Rotation is ignored until a bitmap has loaded, so taps during loading do not advance the
    // angle.
    if (originalBitmapState.value == null) return

    // 每次点击旋转 45 度
    rotationState.floatValue = (rotationState.floatValue + 45f) % 360f

    // 使用 Matrix 旋转位图
    val matrix = Matrix()
    // The angle wraps at 360, so eight taps go 45, 90 and so on up to 315 and then back to 0,
    // which gives an identity matrix.
    matrix.postRotate(rotationState.floatValue)

    // 从原始位图创建旋转后的位图
    val originalAndroidBitmap = originalBitmapState.value!!.asAndroidBitmap()
    // The rotation always starts from the original, so repeated taps never resample an already
    // rotated image. At 45 degrees a 100 by 100 source gives about a 142 by 142 result, because
    // the new bitmap covers the rotated bounds, and the filter flag smooths the edges.
    val rotatedAndroidBitmap =
        android.graphics.Bitmap.createBitmap(
            originalAndroidBitmap,
            0,
            0,
            originalAndroidBitmap.width,
            originalAndroidBitmap.height,
            matrix,
            true,
        )

    // Replacing the state value, instead of changing the bitmap in place, is what makes Compose
    // redraw the cropper.
    rotatedBitmapState.value = rotatedAndroidBitmap.asImageBitmap()
}

// 上传图片并调用OCR翻译函数
private fun uploadImage(
    from: String = "",
    to: String = "",
    scope: CoroutineScope,
    context: Context,
    isUploading: MutableState<Boolean>,
    uploadResultUrl: MutableState<String?>,
    uploadResultPath: MutableState<String?>,
    mainViewModel: MainViewModel?,
    navController: NavController,
    bitmap: ImageBitmap,
) {
    // Everything below runs in the screen's scope, so compression and both network calls happen in
    // a single coroutine, one after the other.
    scope.launch {
        // Setting this shows the LoadingDialog, and the finally block always clears it, even on
        // failure or cancellation.
        isUploading.value = true
        try {
            // 将 ImageBitmap 转换为 JPEG 字节
            val androidBitmap = bitmap.asAndroidBitmap()
            val outputStream = ByteArrayOutputStream()
            // JPEG at quality 80 drops any alpha channel and keeps the upload body smaller than a
            // lossless format would.
            androidBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream)
            val imageBytes = outputStream.toByteArray()

            // 创建 MultipartBody.Part
            val requestBody = imageBytes.toRequestBody("image/jpeg".toMediaType())
            // The part is sent under the form field name file with a fixed file name, whatever the
            // source image was called.
            val multipartBody =
                okhttp3.MultipartBody.Part.createFormData(
                    "file",
                    "image.jpg",
                    requestBody,
                )

            // 调用上传 API
            val response = ServiceLocator.apiService.uploadFile(multipartBody)
            // An upload counts as successful only if the success flag is true and data is present,
            // and either missing sends the flow to the upload failure branch.
            val uploadResponse = response.data

            if (response.success && uploadResponse != null) {
                uploadResultUrl.value = uploadResponse.url
                uploadResultPath.value = uploadResponse.path
                Log.d("PhotoPreviewScreen", "Upload successful: ${uploadResponse.url}")

                // 调用OCR翻译接口
                try {
                    // 提取 /public/ 开头的部分
                    val publicPath =
                        uploadResponse.path.let { path ->
                            val publicIndex = path.indexOf("/public/")
                            // The path from the first /public/ onward is kept, so
                            // /srv/app/public/a.jpg becomes /public/a.jpg, and a path without that
                            // segment is sent as is.
                            if (publicIndex >= 0) path.substring(publicIndex) else path
                        }
                    // 使用最新的选择的翻译的语言
                    val result =
                        ServiceLocator.translationService.translationOcrCreate(
                            from,
                            to,
                            publicPath,
                        )
                    // The OCR service returns a Result, so its ordinary failures arrive here as
                    // values, and the catch below handles only thrown exceptions.
                    if (result.isSuccess) {
                        val translation = result.getOrThrow()
                        Log.d("PhotoPreviewScreen", "OCR translation successful: ${translation.id}")

                        // 清空上传结果状态
                        uploadResultUrl.value = null
                        uploadResultPath.value = null

                        // 切换到翻译页面并回到 MainScreen
                        mainViewModel?.switchToTranslate()
                        // Popping up to Main inclusive removes the old Main entry and everything
                        // above it, this screen included, before a fresh Main is pushed.
                        navController.navigate(Screen.Main.route) {
                            popUpTo(Screen.Main.route) { inclusive = true }
                        }
                    } else {
                        // A failed Result shows the same toast as a failed upload, so the user
                        // sees one message whichever step failed.
                        val error = result.exceptionOrNull()
                        Log.e(
                            "PhotoPreviewScreen",
                            "OCR translation failed: ${error?.message}",
                        )
                        // Toast提示翻译失败
                        KatipToast.showShort(
                            context,
                            R.string.toast_translation_failed,
                        )

                        // 清空上传结果状态
                        uploadResultUrl.value = null
                        uploadResultPath.value = null
                    }
                } catch (e: Exception) {
                    // This inner catch keeps OCR exceptions away from the outer catch, so they are
                    // logged by message only, without a stack trace.
                    Log.e("PhotoPreviewScreen", "Error calling OCR translation: ${e.message}")
                    // Toast提示翻译失败
                    KatipToast.showShort(
                        context,
                        R.string.toast_translation_failed,
                    )
                }
            } else {
                // The server's message is only logged, and the user sees the generic
                // translation-failed toast.
                Log.e("PhotoPreviewScreen", "Upload failed: ${response.message}")
                // Toast提示翻译失败
                KatipToast.showShort(
                    context,
                    R.string.toast_translation_failed,
                )
            }
        } catch (e: Exception) {
            // The outer catch covers failures in compression, request building or the upload call
            // itself.
            Log.e("PhotoPreviewScreen", "Upload error", e)
            // Toast提示翻译失败
            KatipToast.showShort(
                context,
                R.string.toast_translation_failed,
            )
        } finally {
            // Because this runs in finally, the dialog closes on every path, including the success
            // path after navigation has been requested.
            isUploading.value = false
        }
    }
}

/**
 * The preview renders each annotated screen size with a sample content URI and no view model.
 */
@PreviewScreenSizes
@Composable
fun PhotoPreviewScreenPreview() {
    // Preview 中显示初始状态，使用示例 URI
    KatipTheme {
        // A preview NavController is created here, because the composable needs one even though no
        // navigation happens in a preview.
        PhotoPreviewScreen(
            photoUri =
                "content://com.talvirix.keyboard.fileprovider/my_images/JPEG_1769336110547_2723900090765809228.jpg"
                    .toUri(),
            from = "zh",
            to = "en",
            navController = rememberNavController(),
        )
    }
}
