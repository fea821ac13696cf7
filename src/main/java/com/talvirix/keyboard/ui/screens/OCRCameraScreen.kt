/*
 * Shows a full-screen back-camera preview with an overlay for choosing the OCR source language,
 * switching the torch, taking a photo or picking one from the gallery, then navigates to the photo
 * preview route. OCRCameraScreen holds the shared state: the selected language, the swipe offset,
 * the camera, the flash flags, and the ImageCapture that CameraPreview passes up once CameraX
 * binding finishes. OCRCameraOverlay keeps only the measured button widths and reports taps
 * through callbacks. A capture runs through capturePhoto, which writes a JPEG into MediaStore and
 * returns the saved Uri. The camera UI is composed only while camera permission is granted.
 */
package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.ui.components.KatipToast
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Entry composable for the camera route. ocrLanguage only seeds the selection on first
 * composition; later changes to the argument are ignored because the state is remembered without a
 * key.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun OCRCameraScreen(
    navController: NavController,
    ocrLanguage: String = "zh"
) {
    val context = LocalContext.current
    // The lifecycle owner is passed down to CameraPreview so CameraX starts and stops the camera
    // with this screen's lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Request camera permission
    var cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
    
    // Request storage permission for gallery access
    val storagePermissionState = rememberPermissionState(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU) gallery reads need READ_MEDIA_IMAGES; older versions use
            // READ_EXTERNAL_STORAGE.
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    )
    
    var selectedLanguage by remember { mutableStateOf(ocrLanguage) } // 使用传入的 ocrLanguage 参数作为初始值
    // Accumulated horizontal drag in pixels. It is reset on drag start, after each language toggle
    // and after a button tap, so a single gesture never builds on an earlier one.
    var swipeOffset by remember { mutableFloatStateOf(0f) }
    // Remembered here but not read anywhere else in this composable.
    var isLanguageExpanded by remember { mutableStateOf(false) }
    
    // Language button animation state
    val languageButtonProgress by animateFloatAsState(
        targetValue = if (selectedLanguage == "uy") 1f else 0f,
        animationSpec = tween(durationMillis = 400),
        label = "languageProgress"
    )
    
    // Camera states
    var hasFlash by remember { mutableStateOf(false) }
    var isFlashOn by remember { mutableStateOf(false) }
    // Set only from CameraPreview's onCameraReady; stays null until binding succeeds, so flash
    // calls before then do nothing.
    var camera by remember { mutableStateOf<Camera?>(null) }
    // Null until CameraX binding finishes; capture taps made earlier are ignored by the
    // imageCapture?.let in onCaptureClick.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    
    // Image picker launcher
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // 将 Uri 转换为 Base64 编码，避免在导航时直接传递 Uri
            val base64Uri = android.util.Base64.encodeToString(
                it.toString().toByteArray(),
                android.util.Base64.DEFAULT
            )
            
            // Target is always the other language: "zh" gives "uy", and any other value, including
            // "uy", gives "zh".
            val targetLanguage = if (selectedLanguage == "zh") "uy" else "zh" // 设置目标语言
            // The route gets the Base64 text of the Uri string. With DEFAULT flags the Android
            // encoder wraps long output across lines and adds a trailing newline, so the receiving
            // screen must decode it with a matching decoder.
            navController.navigate(Screen.PhotoPreview.createRoute(base64Uri, selectedLanguage, targetLanguage))
        }
    }
    
    // Request camera permission when the screen is first displayed
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this screen enters composition, so the system
        // dialog is shown automatically only on first display. After that the button in the
        // fallback UI requests again.
        if (!cameraPermissionState.status.isGranted) {
            cameraPermissionState.launchPermissionRequest()
        }
    }
    
    // Show camera preview if permission is granted
    if (cameraPermissionState.status.isGranted) {
        // The status is observable state, so granting permission recomposes this branch and the
        // camera UI appears with no extra trigger.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
        // Force LTR layout direction for camera preview and overlay
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Recomposition reuses the AndroidView factory result, so binding happens when the
            // view is first created. The callback copies the bound camera, its flash support and
            // the capture use case into this screen's state.
            CameraPreview(
                modifier = Modifier.fillMaxSize(),
                lifecycleOwner = lifecycleOwner,
                onCameraReady = { camInstance, hasFlashUnit, capture ->
                    camera = camInstance
                    hasFlash = hasFlashUnit
                    imageCapture = capture
                }
            )
            
            // Overlay UI on top of camera preview
            OCRCameraOverlay(
                modifier = Modifier
                    .fillMaxSize()
                .pointerInput(selectedLanguage) { // 重要：这里使用selectedLanguage作为键
                    // Keying pointerInput on selectedLanguage restarts the detector after each
                    // switch, which drops any drag still in progress. Example: drag steps of 60,
                    // 60 and 40 px add up to 160, which is over 150, so the language flips on the
                    // third step and the offset returns to 0. Leftward drags make the offset
                    // negative and never switch.
                    detectDragGestures(
                        onDragStart = { swipeOffset = 0f },
                        onDragEnd = {
                            if (swipeOffset > 150) {
                                // 如果向右滑动（手势方向），切换到另一种语言
                                selectedLanguage = if (selectedLanguage == "zh") "uy" else "zh"
                            }
                            swipeOffset = 0f
                        },
                        onDrag = { _, dragAmount ->
                            swipeOffset += dragAmount.x
                            if (swipeOffset > 150) {
                                // 达到阈值后立即触发切换
                                selectedLanguage = if (selectedLanguage == "zh") "uy" else "zh"
                                // Resetting right after the flip means one long swipe needs a
                                // further 150 px before it switches again.
                                swipeOffset = 0f
                            }
                        }
                    )
                }
            ,
                navController = navController,
                selectedLanguage = selectedLanguage,
                languageButtonProgress = languageButtonProgress,
                onLanguageChange = { newLanguage ->
                    selectedLanguage = newLanguage
                    swipeOffset = 0f
                },
                hasFlash = hasFlash,
                isFlashOn = isFlashOn,
                onFlashToggle = {
                    isFlashOn = !isFlashOn
                    camera?.cameraControl?.enableTorch(isFlashOn)
                },
                onCaptureClick = {
                    imageCapture?.let { capture ->
                        capturePhoto(context, capture, selectedLanguage) { uri ->
                            // 将 Uri 转换为 Base64 编码，避免在导航时直接传递 Uri
                            val base64Uri = android.util.Base64.encodeToString(
                                uri.toString().toByteArray(),
                                android.util.Base64.DEFAULT
                            )
                            
                            // Same target rule as the gallery path, using the language selected
                            // when the photo was saved, not when capture was tapped.
                            val targetLanguage = if (selectedLanguage == "zh") "uy" else "zh" // 设置目标语言
                            // Runs in the saved callback on the main executor, so navigation
                            // happens on the main thread after the file is written.
                            navController.navigate(Screen.PhotoPreview.createRoute(base64Uri, selectedLanguage, targetLanguage))
                        }
                    }
                },
                onGalleryClick = {
                    if (storagePermissionState.status.isGranted) {
                        imagePickerLauncher.launch("image/*")
                    } else {
                        // This tap only asks for permission. Once it is granted the user has to
                        // tap again to open the picker.
                        storagePermissionState.launchPermissionRequest()
                    }
                }
            )
        }
        }
    } else {
        // Show permission request UI matching app's design
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Fallback shown while camera permission is missing: an explanation, a retry button
            // and a way back.
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
            Text(
                text = stringResource(R.string.camera_permission_content),
                color = Color.White,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
                // Asks again through the same permission state. If the system stops showing the
                // dialog after repeated denials, this tap does nothing visible.
                Button(
                    onClick = { cameraPermissionState.launchPermissionRequest() }
                ) {
                    Text(stringResource(R.string.permission_confrim))
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Leaves the camera screen by popping the back stack rather than navigating to a
                // named route.
                TextButton(
                    onClick = { navController.popBackStack() }
                ) {
                    Text(stringResource(R.string.cancel), color = Color.White)
                }
            }
        }
    }
}

/**
 * Hosts a PreviewView and binds the back camera's Preview and ImageCapture use cases to the given
 * lifecycle. It reports the result through onCameraReady only when binding succeeds.
 */
@Composable
private fun CameraPreview(
    modifier: Modifier = Modifier,
    lifecycleOwner: LifecycleOwner,
    onCameraReady: (Camera, Boolean, ImageCapture) -> Unit
) {
    val context = LocalContext.current
    // Holds the ImageCapture built inside the provider listener, so the null check before
    // onCameraReady can read it.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }

    // The factory runs once for this view, so the provider future and its listener are registered
    // only when the view is first created.
    AndroidView(
        factory = { ctx ->
            val previewView = PreviewView(ctx).apply {
                // FILL_CENTER crops the preview to fill the view while keeping its aspect ratio.
                // COMPATIBLE uses a TextureView so the preview lays out and overlays like a normal
                // view inside Compose.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Use scale type that maintains proper aspect ratio
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // Set implementation mode to ensure proper layout
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            }

            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
            
            cameraProviderFuture.addListener({
                // get() does not block here because the listener fires only after the future
                // completes. It runs on the main executor given below.
                val cameraProvider = cameraProviderFuture.get()
                
                val preview = Preview.Builder().build().also {
                    // Connects the Preview use case to the PreviewView's surface; without it
                    // binding works but nothing is drawn.
                    it.surfaceProvider = previewView.surfaceProvider
                }

                // Latency-first mode takes the photo quickly at some cost to image quality.
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // unbindAll clears any earlier bindings on the shared process provider before
                // binding again, so the camera does not end up holding two sets of use cases. A
                // failure in unbinding or binding is logged, and onCameraReady is not called.
                try {
                    // Unbind all use cases before rebinding
                    cameraProvider.unbindAll()
                    
                    // Bind use cases to camera
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageCapture
                    )
                    
                    // The flash check is read from the bound camera, so the overlay shows the
                    // torch button only on devices that report a flash unit.
                    val hasFlash = camera.cameraInfo.hasFlashUnit()
                    
                    imageCapture?.let {
                        // Hands the camera and capture use case to the parent, which stores them
                        // in its own state for the flash and capture callbacks.
                        onCameraReady(camera, hasFlash, it)
                    }
                } catch (exc: Exception) {
                    Log.e("OCRCamera", "Camera binding failed", exc)
                }
                
            }, ContextCompat.getMainExecutor(ctx))
            
            previewView
        },
        modifier = modifier
    )
}

/**
 * Draws the top bar and the bottom controls over the preview. The only state it keeps is the
 * measured language button widths; every action is passed back to the caller through callbacks.
 */
@Composable
private fun OCRCameraOverlay(
    modifier: Modifier = Modifier,
    navController: NavController,
    selectedLanguage: String,
    languageButtonProgress: Float,
    onLanguageChange: (String) -> Unit,
    hasFlash: Boolean,
    isFlashOn: Boolean,
    onFlashToggle: () -> Unit,
    onCaptureClick: () -> Unit,
    onGalleryClick: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Sizes, paddings and font sizes come from OcrCameraLayoutSpec, worked out from the current
    // screen width and height in dp.
    val layoutSpec = OcrCameraLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )

    Box(
        modifier = modifier
    ) {
        // Top toolbar overlaying camera preview
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = layoutSpec.topHorizontalPaddingDp.dp,
                    top = layoutSpec.topPaddingDp.dp,
                    end = layoutSpec.topHorizontalPaddingDp.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back arrow pops the back stack, the same as the Cancel button in the permission
            // fallback.
            IconButton(
                onClick = { navController.popBackStack() }
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(layoutSpec.topIconSizeDp.dp),
                    tint = Color.White
                )
            }
            
            // The spacer after the title takes the same placeholder width used when no flash is
            // present, so the title is placed between fixed-width side controls.
            Text(
                text = stringResource(R.string.camera_transalte),
                color = Color.White,
                fontSize = layoutSpec.titleFontSizeSp.sp,
                fontWeight = FontWeight.Bold
            )
            
            // Empty space to balance the layout
            Spacer(modifier = Modifier.width(layoutSpec.sideControlPlaceholderWidthDp.dp))
        }
        
        // Bottom controls overlaying camera preview
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = layoutSpec.bottomPaddingDp.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        
            // Language selector with animated indicator (will determine the fixed width)
            // Track width of both buttons to determine the maximum width needed
            var uyButtonWidth by remember { mutableStateOf(0) }
            // Pixel widths from onSizeChanged. They start at 0 until the first layout pass, and a
            // 0 width sends the indicator to its fallback width and position.
            var zhButtonWidth by remember { mutableStateOf(0) }
            
            // Animation spacing between buttons
            val buttonSpacing = layoutSpec.languageButtonSpacingDp.dp
            
            // Calculate animated sizes for background indicator
            val density = LocalDensity.current
            
            // Calculate the target background width - that of the selected button
            val targetBgWidth = when {
                // Use actual measured widths when available
                selectedLanguage == "uy" && uyButtonWidth > 0 -> uyButtonWidth.toFloat()
                // The indicator target is the selected button's measured width. Before measurement
                // it uses the spec's minimum width turned into pixels.
                selectedLanguage == "zh" && zhButtonWidth > 0 -> zhButtonWidth.toFloat()
                // Fallback to minWidth if widths not yet measured
                else -> with(density) { layoutSpec.languageButtonMinWidthDp.dp.toPx() }
            }
            
            // Animate the width of the background - take the width of the selected button
            val animatedBackgroundWidth by animateFloatAsState(
                targetValue = targetBgWidth,
                animationSpec = tween(400),
                label = "backgroundWidth"
            )
            
            // Calculate the background position based on selected language
            // Move the background with the animation
            val backgroundTranslationX = if (uyButtonWidth > 0 && zhButtonWidth > 0) {
                // When translation is 0f, the background is at its default position (where selectedLanguage is "uy")
                // When translation is positive, the background moves to the right (where selectedLanguage is "zh")
                with(density) { ((1f - languageButtonProgress) * (uyButtonWidth + buttonSpacing.toPx())) }
            } else {
                // Until both buttons are measured the indicator stays at x = 0, under the first
                // button. Once measured, the offset is (1 - progress) × (uy width + spacing).
                // Example: uy width 200 px and spacing 20 px give 220 px for "zh" (progress 0),
                // which is where the second button starts, and 0 px for "uy" (progress 1).
                0f
            }
            
            // The indicator and the button row share this Box, both anchored at its top-start, so
            // translationX is measured from the first button's left edge.
            Box(
                modifier = Modifier.padding(bottom = layoutSpec.languageBottomPaddingDp.dp)
            ) {
                // Background for selection with consistent width and animation
                Box(
                    modifier = Modifier
                        .height(layoutSpec.languageButtonHeightDp.dp)
                        // Use the animated width for the background
                        .width(with(density) { animatedBackgroundWidth.toDp() })
                        .graphicsLayer {
                            // Move the background under the selected button with smooth animation
                            translationX = backgroundTranslationX
                        }
                        .background(
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(layoutSpec.languageIndicatorCornerRadiusDp.dp)
                        )
                        .zIndex(0f) // Make sure it's below the buttons
                )
                
                // The "uy" button must stay first in this row, because the indicator offset
                // assumes it sits at x = 0 and the "zh" button follows after the spacing.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.zIndex(1f) // Ensure buttons are drawn on top of background
                ) {
                    // onSizeChanged reports the button's width after widthIn is applied, so the
                    // indicator matches the real button and never falls below the minimum width.
                    TransparentLanguageButton(
                        text = stringResource(R.string.ocr_zh_ug),
                        isSelected = selectedLanguage == "uy",
                        onClick = { onLanguageChange("uy") },
                        heightDp = layoutSpec.languageButtonHeightDp,
                        minWidthDp = layoutSpec.languageButtonMinWidthDp,
                        horizontalPaddingDp = layoutSpec.languageButtonHorizontalPaddingDp,
                        modifier = Modifier.onSizeChanged { size -> uyButtonWidth = size.width }
                    )
                    
                    TransparentLanguageButton(
                        text = stringResource(R.string.ocr_zh_cn),
                        isSelected = selectedLanguage == "zh",
                        onClick = { onLanguageChange("zh") },
                        heightDp = layoutSpec.languageButtonHeightDp,
                        minWidthDp = layoutSpec.languageButtonMinWidthDp,
                        horizontalPaddingDp = layoutSpec.languageButtonHorizontalPaddingDp,
                        modifier = Modifier.onSizeChanged { size -> zhButtonWidth = size.width }
                    )
                }
            }
            
            
            // Bottom camera controls
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Flash toggle button (only show if flash is available)
                if (hasFlash) {
                    // Shown only when the bound camera reports a flash unit. Otherwise a
                    // fixed-width spacer keeps the capture button centred under SpaceEvenly.
                    IconButton(onClick = onFlashToggle) {
                        Icon(
                            imageVector = if (isFlashOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                            contentDescription = if (isFlashOn) "关闭闪光灯" else "开启闪光灯",
                            modifier = Modifier.size(layoutSpec.flashIconSizeDp.dp),
                            tint = Color.White
                        )
                    }
                } else {
                    // Spacer to maintain center alignment when flash is not available
                    Spacer(modifier = Modifier.width(layoutSpec.sideControlPlaceholderWidthDp.dp))
                }
                
                // Camera capture button
                Box(
                    modifier = Modifier
                        .size(layoutSpec.captureButtonSizeDp.dp)
                        .background(Color(0xFF0280FB), CircleShape) // Professional blue
                        .clickable { onCaptureClick() },
                    contentAlignment = Alignment.Center
                ) {
                    // The inner white circle is only decoration; taps are handled by the clickable
                    // on the outer blue circle.
                    Box(
                        modifier = Modifier
                            .size(layoutSpec.captureInnerSizeDp.dp)
                            .background(Color.White, CircleShape)
                    )
                }
                
                // Photo gallery button
                IconButton(
                    onClick = onGalleryClick,
                    modifier = Modifier.size(layoutSpec.galleryButtonTouchSizeDp.dp)
                ) {
                    // The gallery icon is a drawable resource, drawn without a tint at the spec's
                    // icon size inside a larger touch area.
                    Image(
                        painter = painterResource(id = R.drawable.album),
                        contentDescription = "相册",
                        modifier = Modifier.size(layoutSpec.galleryIconSizeDp.dp)
                    )
                }
            }
        }
    }
}


/**
 * Saves one JPEG through the given ImageCapture into MediaStore's external images collection. It
 * calls onPhotoSaved with the new content Uri on the main thread, or shows a failure toast.
 */
private fun capturePhoto(
    context: Context,
    imageCapture: ImageCapture,
    ocrLanguage: String,
    onPhotoSaved: (Uri) -> Unit
) {
    // Create photo file name by time
    val name = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
        .format(System.currentTimeMillis())
    
    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        // The display name has no extension; MediaStore adds one based on the JPEG MIME type.
        // Millisecond precision keeps captures taken in quick succession from sharing a name.
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from API 29 (Q), which is what "> P" selects. On older
        // versions MediaStore decides where the file goes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }

    // Writing through the ContentResolver creates a MediaStore row, so no storage permission or
    // direct file path is needed to save the photo.
    val outputOptions = ImageCapture.OutputFileOptions
        .Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
        .build()

    // Both callbacks run on the main executor, so showing a toast and navigating from them is done
    // on the UI thread.
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onError(exception: ImageCaptureException) {
                Log.e("OCRCamera", "Photo capture failed: ${exception.message}", exception)
                // On failure nothing is passed to onPhotoSaved, so the screen stays on the camera.
                KatipToast.showShort(context, R.string.toast_photo_capture_failed)
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // savedUri is set when the output is a MediaStore entry. If it is null, no toast
                // is shown and no navigation happens.
                output.savedUri?.let { uri ->
                    val msg = R.string.toast_photo_saved
                    KatipToast.showShort(context, msg)
                    // The success toast is shown before the callback navigates away.
                    onPhotoSaved(uri)
                }
            }
        }
    )
}

/**
 * Language option drawn as a flat, transparent Material button so the animated indicator behind it
 * shows through. Selection changes only the text size and weight.
 */
@Composable
private fun TransparentLanguageButton(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    heightDp: Int,
    minWidthDp: Int,
    horizontalPaddingDp: Int,
    modifier: Modifier = Modifier
) {
    // The colour target is fixed at white, so the animation never moves away from white.
    val textColor by animateColorAsState(
        targetValue = Color.White,
        animationSpec = tween(durationMillis = 400),
        label = "textColor"
    )
    
    // The zIndex ordering here only affects siblings inside the Row; the indicator is kept behind
    // because the Row itself sits at zIndex 1 in the parent Box.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(heightDp.dp)
            .widthIn(min = minWidthDp.dp)
            .zIndex(2f), // Ensure buttons are drawn above the background
        enabled = true,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = textColor
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        contentPadding = PaddingValues(horizontal = horizontalPaddingDp.dp, vertical = 0.dp)
    ) {
        // The selected label is bigger and bold, which changes the button's measured width and so
        // moves the indicator's target width.
        Text(
            text = text,
            fontSize = if (isSelected) 14.sp else 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
