/*
 * Renders the keyboard app's home screen from MainViewModel state: a cropped background image, a
 * header with the title and a tappable translate entry, and a scrolling two-column grid of ad
 * banners. On first composition it asks the model to load ads and check for an update, and the
 * StateFlows it collects decide what is shown, including an update dialog whose buttons call back
 * into the model and ApkInstaller. Errors arrive as a flow value, are shown as a toast and then
 * cleared through the model. A banner tap either opens a URL or launches a mini program, depending
 * on the ad's type code. A shimmer placeholder covers each banner image while it loads.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.talvirix.keyboard.R
import com.talvirix.keyboard.service.ApkInstaller
import com.talvirix.keyboard.ui.components.AppUpdateDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.theme.KatipTheme
import com.talvirix.keyboard.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * The model defaults to the ViewModel scoped to the current owner, so callers normally pass
 * nothing.
 */
@Composable
fun HomeScreen(
    model: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    // This scope is tied to this composition, so coroutines started from click handlers below are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 🌐 Состояния из ViewModel
    val homeAds by model.homeAds.collectAsStateWithLifecycle()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values update only while the screen is visible.
    val isLoading by model.isLoading.collectAsStateWithLifecycle()
    val errorMessage by model.error.collectAsStateWithLifecycle()
    val showUpdateDialog by model.showUpdateDialog.collectAsStateWithLifecycle()
    val updateInfo by model.updateInfo.collectAsStateWithLifecycle()
    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambda below, where this prefix is used.
    val openBrowserFailed = stringResource(R.string.toast_open_browser_failed)

    val configuration = LocalConfiguration.current
    // Header height, paddings, font and icon sizes all come from this spec, computed from the
    // current screen size in dp, so a configuration change such as rotation recomputes them.
    val layoutSpec = HomeHeaderLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )
    
    // Загрузка данных при старте и проверка обновлений
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on every
        // recomposition.
        model.loadHomeAds()
        model.checkUpdate(false)
    }

    // 🚨 Обработка ошибок
    LaunchedEffect(errorMessage) {
        // Keyed on the message, so each new non-null message is toasted once and then cleared; a
        // null message does nothing.
        errorMessage?.let { error ->
            KatipToast.showShort(context, error)
            model.clearError()
        }
    }

    // Children are drawn in order, so the background image goes first and everything after it
    // paints on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // 🖼️ Top background
        Image(
            painter = painterResource(id = R.drawable.t_bg),
            contentDescription = "Top Background",
            modifier = Modifier.fillMaxSize(),
            alignment = if (layoutSpec.alignBackgroundToTop) Alignment.TopCenter else Alignment.Center,
            contentScale = ContentScale.Crop
        )

        // 🔔 Диалог обновления
        if (showUpdateDialog && updateInfo != null) {
            // updateInfo is a delegated property, so the null check above does not smart-cast it
            // and !! is needed; the condition guarantees it is non-null here. Install does nothing
            // when the model returns no downloaded file.
            AppUpdateDialog(
                updateInfo = updateInfo!!,
                downloadState = model.downloadState,
                onUpdate = {
                    model.startDownload()
                },
                onInstall = {
                    model.getDownloadedApkFile()?.let { file ->
                        ApkInstaller.install(context, file)
                    }
                },
                onSkip = { model.skipUpdate() },
                onDismiss = { model.dismissUpdateDialog() }
            )
        }

        // The header has a fixed height from the spec, while the banner FlowRow below takes the
        // remaining height through weight and scrolls inside it, so only the banners scroll and
        // the header stays in place.
        Column(
            modifier = Modifier
                .fillMaxSize()
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layoutSpec.headerHeightDp.dp)
            ) {
                // Aligned to the bottom of the header box, so any extra header height shows up as
                // empty space above the title, where the background shows through.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = layoutSpec.horizontalPaddingDp.dp)
                        .align(Alignment.BottomCenter)
                ) {
                    Column {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            Text(
                                text = stringResource(R.string.katip),
                                fontSize = layoutSpec.titleFontSizeSp.sp,
                            )
                            Text(
                                text = stringResource(R.string.keybord),
                                fontSize = layoutSpec.titleFontSizeSp.sp,
                            )
                        }
                        Spacer(modifier = Modifier.height(layoutSpec.titleToTranslateGapDp.dp))
                        // clip comes before background so the white fill gets the 12dp rounded
                        // corners.
                        Box(
                            modifier = Modifier
                                .height(layoutSpec.translateEntryHeightDp.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White)
                                .padding(horizontal = 18.dp, vertical = 0.dp)
                                .clickable {
                                    // The whole white entry acts as a button that hands off to the
                                    // model; nothing is typed here despite the input-style hint
                                    // text.
                                    model.switchToTranslate()
                                }
                        ) {
                            // SpaceBetween pushes the icon-and-hint group to the start and the
                            // language-switch image to the end of the entry.
                            Row(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ){
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Image(
                                        painter = painterResource(id = R.drawable.translate),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(layoutSpec.translateIconSizeDp.dp)
                                    )

                                    Spacer(modifier = Modifier.width(10.dp))
                                    Text(
                                        text =  stringResource(R.string.input_transalte),
                                        color = Color(0xFFB2BAC7),
                                        fontSize = 15.sp,
                                    )
                                }
                                Image(
                                    painter = painterResource(id = R.drawable.translate_btn),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(layoutSpec.languageSwitchWidthDp.dp)
                                        .height(layoutSpec.languageSwitchHeightDp.dp)
                                )
                            }
                        }
                    }
                }
            }
            // 🔄 Список баннеров (FlowRow, 2 в ряд)
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f) // Занимает оставшееся пространство
                .verticalScroll(rememberScrollState())
                    .padding(0.dp),
                horizontalArrangement = Arrangement.Start
            ) {
                // 🔄 Индикатор загрузки или список баннеров
                if (isLoading && homeAds.isEmpty()) {
                    // Показываем, пока список ещё пуст
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner shows only while loading with no ads yet; if a reload
                        // happens while ads are present, the existing banners stay on screen
                        // instead.
                        CircularProgressIndicator(color = Color(0xFF007AFF))
                    }
                } else if (homeAds.isEmpty()) {
                    // Показываем если список пуст
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Reached when the model is not loading and the list is empty.
                        Text("No ads available", color = Color.Gray, fontSize = 14.sp)
                    }
                } else {
                    // 👇 Генерируем баннеры
                    homeAds.forEach { ad ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.5f) // 2 в ряд
                                .height(170.dp)
                                .padding(10.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFF0F0F0))
                                .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(12.dp))
                                .clickable {
                                    // Each banner takes half the row width, so FlowRow wraps after
                                    // two. The 10dp padding falls inside the 170dp height, leaving
                                    // a 150dp clipped image area. The type code picks the action,
                                    // and any other value ignores the tap.
                                    when (ad.type) {
                                        1 -> { // Открыть ссылку в браузере
                                            // Any exception from building or starting the view
                                            // intent, for example when no app can handle the URL,
                                            // is reported as a toast with the localized prefix and
                                            // the exception message, so the tap does not crash the
                                            // screen.
                                            try {
                                                val intent =
                                                    Intent(Intent.ACTION_VIEW, Uri.parse(ad.targetUrl))
                                                context.startActivity(intent)
                                            } catch (e: Exception) {
                                                KatipToast.showShort(context, "$openBrowserFailed: ${e.message}")
                                            }
                                        }

                                        2 -> { // Mini Program
                                            // A null or empty id is rejected with a toast before
                                            // anything is launched; return@clickable leaves only
                                            // this click lambda.
                                            if (ad.originalId.isNullOrEmpty()) {
                                                KatipToast.showShort(context, R.string.toast_miniprogram_id_missing)
                                                return@clickable
                                            }
                                            // Runs in the screen's scope, so the click handler
                                            // returns at once and the launch is cancelled if the
                                            // screen leaves composition.
                                            scope.launch { launchWeChatMiniProgram(context, ad) }
                                        }

                                        else -> {
                                            // Неизвестный тип - не делаем ничего
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // FillBounds stretches the cover to fill the card without keeping its
                            // aspect ratio.
                            SubcomposeAsyncImage(
                                model = ad.coverUrl,
                                contentDescription = "Ad ${ad.id}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.FillBounds
                            ) {
                                // The shimmer is shown only in the Loading state; every other
                                // painter state renders through SubcomposeAsyncImageContent.
                                if (painter.state is AsyncImagePainter.State.Loading) {
                                    ShimmerLoadingPlaceholder()
                                } else {
                                    SubcomposeAsyncImageContent()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun HomeScreenPreview() {
    KatipTheme {
    }
}

// ✨ Shimmer Loading Placeholder
@Composable
fun ShimmerLoadingPlaceholder() {
    // Animates a value from 0 to 1000 over 1200 ms. Restart mode means each cycle jumps back to 0,
    // so the highlight always sweeps in one direction instead of bouncing back.
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    val shimmerTranslate by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )

    // The edge colors match and the middle one is lighter, so the moving gradient reads as a
    // single bright band.
    val shimmerColors = listOf(
        Color(0xFFE8E8E8),
        Color(0xFFF5F5F5),
        Color(0xFFE8E8E8)
    )

    // The gradient runs diagonally in pixels from (t-1000, t-1000) to (t, t), with the lighter
    // color at its midpoint. At t = 0 the highlight sits at (-500, -500), off the top-left corner;
    // at t = 500 it is at (0, 0); at t = 1000 it reaches (500, 500). Beyond the ends the default
    // clamp mode repeats the edge color, so the band travels only about 500px along each axis.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = shimmerColors,
                    start = Offset(shimmerTranslate - 1000f, shimmerTranslate - 1000f),
                    end = Offset(shimmerTranslate, shimmerTranslate)
                )
            )
    )
}
