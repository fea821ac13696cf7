package com.talvirix.keyboard.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Api
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.talvirix.keyboard.auth.PendingHtmlContent
import com.talvirix.keyboard.legal.LegalContentResolver
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.push.JPushInitializer
import com.talvirix.keyboard.service.ApkInstaller
import com.talvirix.keyboard.ui.components.AppUpdateDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fallback target for the official-website link, used whenever the config is null or its
 * officialWebsite is null or blank.
 */
private const val OFFICIAL_WEBSITE_URL = "https://www.app.example/"

@Composable
fun AboutScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel = viewModel(),
) {
    val context = LocalContext.current

    // Holder passed to loadSystemConfig and read by the link items and footer; null means no
    // config is available yet, which sends every config-driven item to its fallback.
    val systemConfig = remember { mutableStateOf<SystemConfigData?>(null) }

    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values can lag while the screen is in the background.
    val showUpdateDialog by mainViewModel.showUpdateDialog.collectAsStateWithLifecycle()
    val updateInfo by mainViewModel.updateInfo.collectAsStateWithLifecycle()

    // An empty string stands for "no ID"; both the displayed value and the copy click test it with
    // isBlank.
    val registrationId = remember { mutableStateOf("") }

    // Load system config
    LaunchedEffect(Unit) {
        // The work runs on Dispatchers.IO, and the effect is cancelled if the screen leaves
        // composition before it finishes.
        withContext(Dispatchers.IO) {
            loadSystemConfig(systemConfig)
        }
    }

    // Load registration ID
    LaunchedEffect(Unit) {
        // When push is not allowed, the ID is kept blank, so the label shows the unavailable text
        // and copying is disabled.
        val isAllowed = JPushInitializer.isPushServiceAllowed(context)
        if (!isAllowed) {
            registrationId.value = ""
        } else {
            registrationId.value = JPushInitializer.getRegistrationId(context)
        }
    }

    // Observe already-latest event
    LaunchedEffect(Unit) {
        // collect suspends for as long as this composition lives, handing each already-latest
        // event to AboutLatestVersionCollector with the current context.
        mainViewModel.alreadyLatest.collect(AboutLatestVersionCollector(context))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // Forces left-to-right only for the top bar, so the title and back button keep the same
        // placement under a right-to-left locale. The auto-mirrored arrow follows this local
        // value, so it always points left.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr
        ) {
            TopAppBar(
                title = { Text(stringResource(R.string.about_us)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            stringResource(R.string.back)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                    titleContentColor = Color(0xFF121212),
                    navigationIconContentColor = Color(0xFF121212),
                ),
            )
        }

        // Padding is applied after verticalScroll, so the 16dp horizontal inset belongs to the
        // scrolling content rather than the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // App logo and version
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An 88dp white rounded box around a 72dp image leaves a 8dp white margin on every
                // side of the logo.
                Box(
                    modifier = Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.img),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(72.dp)
                )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    stringResource(R.string.app_name),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF121212)
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    "v1.0.13",
                    fontSize = 14.sp,
                    color = Color(0xFFB2BAC7)
                )

                Spacer(modifier = Modifier.height(6.dp))

                // Resolved here because stringResource is composable and cannot be called from the
                // click lambda below.
                val regIdLabel = stringResource(R.string.registration_id)
                // With a blank ID the text reads "<label>: <unavailable text>"; otherwise it is
                // "<label>: " followed by the raw ID.
                val regIdValue = if (registrationId.value.isBlank())
                    stringResource(R.string.registration_id_unavailable)
                else
                    registrationId.value

                // The clickable is enabled only when the ID is non-blank, so the placeholder text
                // can never be copied.
                Text(
                    text = "$regIdLabel: $regIdValue",
                    fontSize = 12.sp,
                    color = Color(0xFF9CA3AF),
                    modifier = Modifier
                        .clickable(enabled = registrationId.value.isNotBlank()) {
                                // getSystemService can return null; the safe call then skips
                                // setting the clip.
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                clipboard?.setPrimaryClip(
                                    ClipData.newPlainText("registration_id", registrationId.value)
                                )
                                KatipToast.showShort(context, R.string.toast_id_copied)
                            }
                )

                // Check update button
                Spacer(modifier = Modifier.height(12.dp))
                val checkUpdateText = stringResource(R.string.check_update)
                // A click calls checkUpdate(true) on the shared view model. The dialog at the
                // bottom of this function shows when the view model's showUpdateDialog is true and
                // updateInfo is non-null.
                Text(
                    text = checkUpdateText,
                    fontSize = 14.sp,
                    color = Color(0xFF0280FB),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clickable { mainViewModel.checkUpdate(true) },
                )
            }

            // These labels are resolved during composition. They are reused both as row text and
            // as page titles handed to PendingHtmlContent inside click handlers, where
            // stringResource is not available.
            val userAgreementLabel = stringResource(R.string.user_agreement)
            val userPrivacyLabel = stringResource(R.string.user_privacy_policy)
            val thirdPartyLabel = stringResource(R.string.third_party_sdk_info)
            val pushHealthCheckLabel = stringResource(R.string.push_health_check)

            // Agreement items
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
            ) {
                Column {
                    // The URL is read from systemConfig at click time, so a click before a config
                    // with a non-blank userAgreement is present shows the coming-soon toast.
                    // setUrl must run before navigate, because the HtmlContent route carries no
                    // arguments and the page and title are handed over through PendingHtmlContent.
                    ListItem(
                        startIconVector = Icons.Outlined.Description,
                        startText = userAgreementLabel,
                        onClick = {
                        val url = systemConfig.value?.userAgreement
                        if (!url.isNullOrBlank()) {
                            PendingHtmlContent.setUrl(url, userAgreementLabel)
                            navController.navigate(Screen.HtmlContent.route)
                        } else {
                            KatipToast.showShort(context, R.string.toast_coming_soon)
                        }
                        }
                    )
                    // Same flow as the agreement row, keyed on userPrivacy: a null or blank value
                    // gives the coming-soon toast instead of navigation.
                    ListItem(
                        startIconVector = Icons.Outlined.PrivacyTip,
                        startText = userPrivacyLabel,
                        onClick = {
                        val url = systemConfig.value?.userPrivacy
                        if (!url.isNullOrBlank()) {
                            PendingHtmlContent.setUrl(url, userPrivacyLabel)
                            navController.navigate(Screen.HtmlContent.route)
                        } else {
                            KatipToast.showShort(context, R.string.toast_coming_soon)
                        }
                        }
                    )
                    // Unlike the two rows above, this row always navigates. When no config is
                    // loaded, LegalContentResolver receives null, and its result goes straight to
                    // setUrl.
                    ListItem(
                        startIconVector = Icons.Outlined.Api,
                        startText = thirdPartyLabel,
                        onClick = {
                        val cfg = systemConfig.value
                        val url = LegalContentResolver.resolveThirdPartySdkUrl(cfg?.thirdPartySdk)
                        PendingHtmlContent.setUrl(url, thirdPartyLabel)
                        navController.navigate(Screen.HtmlContent.route)
                        }
                    )
                    // Depends on no config; it only opens the push health screen.
                    ListItem(
                        startIconVector = Icons.Outlined.NotificationsActive,
                        startText = pushHealthCheckLabel,
                        onClick = { navController.navigate(Screen.PushHealth.route) }
                    )
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Copyright section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Read during composition, so the footer recomposes when systemConfig gets a new
                // value.
                val cfg = systemConfig.value
                val copyrightText = cfg?.copyright?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.copyright)
                Text(
                    copyrightText,
                    fontSize = 12.sp,
                    color = Color(0xFFB2BAC7),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The label and the value are joined with a full-width colon, with no space in
                // between.
                val icpLabel = "${stringResource(R.string.icp_record)}："
                // A null or blank icpNumber falls back to the record-pending string; the police
                // number below follows the same rule.
                val icpValue = cfg?.icpNumber?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.record_pending)
                Text(
                    icpLabel + icpValue,
                    fontSize = 11.sp,
                    color = Color(0xFF9CA3AF),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(4.dp))

                val policeLabel = "${stringResource(R.string.police_record)}："
                val policeValue = cfg?.policeNumber?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.record_pending)
                Text(
                    policeLabel + policeValue,
                    fontSize = 11.sp,
                    color = Color(0xFF9CA3AF),
                    textAlign = TextAlign.Center
                )

                // Computed during composition and captured by the click lambda, so the URL opened
                // is the one current at the last recomposition.
                val websiteUrl = cfg?.officialWebsite?.takeIf { it.isNotBlank() }
                    ?: OFFICIAL_WEBSITE_URL
                Spacer(modifier = Modifier.height(12.dp))
                val officialWebsiteText = stringResource(R.string.official_website)
                Text(
                    text = officialWebsiteText,
                    fontSize = 14.sp,
                    color = Color(0xFF0280FB),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clickable {
                            // startActivity throws when no app can handle ACTION_VIEW for the URI.
                            // The catch turns that failure, or any other exception, into a toast
                            // instead of a crash.
                            try {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(websiteUrl),
                                )
                                context.startActivity(intent)
                            } catch (_: Exception) {
                                KatipToast.showShort(context, R.string.toast_open_browser_failed)
                            }
                        },
                )
            }
        }
    }

    // Update dialog
    if (showUpdateDialog && updateInfo != null) {
        // The !! relies on the updateInfo != null test in the enclosing condition. onInstall does
        // nothing when getDownloadedApkFile returns null. Skip and dismiss are left to the view
        // model, whose showUpdateDialog state decides whether this dialog stays.
        AppUpdateDialog(
            updateInfo = updateInfo!!,
            downloadState = mainViewModel.downloadState,
            onUpdate = { mainViewModel.startDownload() },
            onInstall = {
            mainViewModel.getDownloadedApkFile()?.let { file ->
                ApkInstaller.install(context, file)
            }
            },
            onSkip = { mainViewModel.skipUpdate() },
            onDismiss = { mainViewModel.dismissUpdateDialog() }
        )
    }
}
