/*
 * Renders the privacy-consent screen: a language pill, the logo, a welcome title, a card of terms
 * with links, and Agree and Disagree buttons, with spacing taken from
 * AgreementLayoutSpec.forScreen for the current screen size in dp. Each legal link stores a URL
 * and title in PendingHtmlContent and then navigates to the HtmlContent route, which hands the
 * page to that screen outside the route itself. Agree stores consent, runs the app's post-consent
 * setup and may launch a notification-permission request before replacing this screen with Main.
 * Disagree stores refusal and finishes the hosting activity.
 */
package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.PermissionRequesterActivity
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.PendingHtmlContent
import com.talvirix.keyboard.extensions.findActivity
import com.talvirix.keyboard.legal.LegalContentResolver
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.ui.theme.Blue40
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fixed palette for this screen. AccentBlue reuses the theme's Blue40, so the title, links and
 * selected language label all match the theme.
 */
private val PageBackground = Color(0xFFF5F5F5)
private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF666666)
private val AccentBlue = Blue40
private val ButtonBg = Color(0xFF0280FB)
private val ButtonText = Color(0xFFFFFFFF)
private val CardBackground = Color(0xFFFFFFFF)
private val CardElevation = 2.dp
private val PillBackground = Color(0xFFEEF0F4)
private val PillSegmentActiveBg = Color(0xFFFFFFFF)

private fun setSystemConfig(
    state: androidx.compose.runtime.MutableState<SystemConfigData?>,
    data: SystemConfigData?
) {
    state.value = data
}

@Composable
fun AgreementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Holds the config whose URLs the user-agreement and privacy links open. While the value, or
    // the field a link reads, is null, that link's click does nothing.
    val systemConfig = remember { mutableStateOf<SystemConfigData?>(null) }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
        }
    }

    // The titles are resolved here because stringResource is composable and cannot be called
    // inside the onClick lambdas below, which only capture these strings.
    val userAgreementTitle = stringResource(R.string.user_agreement)
    val privacyPolicyTitle = stringResource(R.string.user_privacy_policy)
    val thirdPartySdkTitle = stringResource(R.string.third_party_sdk_info)

    val languageManager = LanguageManager.getInstance(context)
    val isUyghur = languageManager.isUyghur
    val configuration = LocalConfiguration.current
    // Every spacing, size and font size read from layout below comes from this spec, which is
    // chosen from the screen height and width in dp.
    val layout = AgreementLayoutSpec.forScreen(
        configuration.screenHeightDp,
        configuration.screenWidthDp
    )

    // Remembering these lambdas keyed on languageManager keeps the same instances across
    // recompositions, so the switcher gets unchanged callbacks unless the manager instance
    // changes.
    val switchToChinese = remember(languageManager) { { languageManager.switchToChinese() } }
    val switchToUyghur = remember(languageManager) { { languageManager.switchToUyghur() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(PageBackground)
    ) {
        // Vertical scrolling lets the whole consent text and both buttons stay reachable on short
        // screens. The side padding is the card's inner padding plus 4dp.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = (layout.cardHorizontalPaddingDp + 4).dp, vertical = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(layout.topSpacerDp.dp))

            // Fixed-width two-segment language pill
            AgreementLanguageSwitcher(
                isUyghur = isUyghur,
                onSelectChinese = switchToChinese,
                onSelectUyghur = switchToUyghur,
                modifier = Modifier
                    .width(120.dp)
                    .padding(bottom = layout.languageBottomPaddingDp.dp)
            )

            // The image fills a square box sized by the layout spec. ContentScale.Fit keeps its
            // aspect ratio. A null contentDescription marks it as decorative for accessibility
            // services.
            Box(
                Modifier.size(layout.logoSizeDp.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.img),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(Modifier.height(layout.logoTitleGapDp.dp))

            // The welcome string is formatted with the app name as its argument.
            Text(
                text = stringResource(R.string.agreement_welcome, stringResource(R.string.app_name)),
                fontSize = layout.titleFontSizeSp.sp,
                fontWeight = FontWeight.Bold,
                color = AccentBlue,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(layout.titleCardGapDp.dp))

            // Modifier order matters here: the shadow is applied before the clip so it draws
            // outside the rounded outline, and the padding comes after the background so the white
            // fill reaches the card's edges.
            Box(
                Modifier
                    .fillMaxWidth()
                    .shadow(elevation = CardElevation, shape = RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(CardBackground)
                    .padding(
                        horizontal = layout.cardHorizontalPaddingDp.dp,
                        vertical = layout.cardVerticalPaddingDp.dp
                    )
            ) {
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.agreement_greeting),
                        fontSize = 13.sp,
                        color = TextSecondary,
                        lineHeight = 18.sp
                    )
                    Spacer(Modifier.height(layout.cardSmallTextGapDp.dp))
                    // FlowRow lets the three links and their joining words wrap onto new lines
                    // like one sentence, instead of being squeezed into a single row.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Navigation happens only when the config holds a user-agreement URL.
                        // PendingHtmlContent is filled before navigate, so the HtmlContent screen
                        // can read the URL and title when it opens.
                        AgreementLink(stringResource(R.string.user_agreement)) {
                            systemConfig.value?.userAgreement?.let {
                                PendingHtmlContent.setUrl(it, userAgreementTitle)
                                navController.navigate(Screen.HtmlContent.route)
                            }
                        }
                        Text(
                            text = stringResource(R.string.agreement_and),
                            fontSize = 13.sp,
                            color = TextSecondary,
                            modifier = Modifier.padding(horizontal = 2.dp)
                        )
                        // Same pattern as the user-agreement link, but reading the privacy-policy
                        // URL from the config.
                        AgreementLink(stringResource(R.string.user_privacy_policy)) {
                            systemConfig.value?.userPrivacy?.let {
                                PendingHtmlContent.setUrl(it, privacyPolicyTitle)
                                navController.navigate(Screen.HtmlContent.route)
                            }
                        }
                        Text(
                            text = stringResource(R.string.agreement_and),
                            fontSize = 13.sp,
                            color = TextSecondary,
                            modifier = Modifier.padding(horizontal = 2.dp)
                        )
                        // Unlike the two links before it, this one always navigates. The config
                        // value, possibly null, is passed through LegalContentResolver, and
                        // whatever it returns is handed to PendingHtmlContent.
                        AgreementLink(stringResource(R.string.third_party_sdk_info)) {
                            val preprocessedUrl = LegalContentResolver.resolveThirdPartySdkUrl(systemConfig.value?.thirdPartySdk)
                            PendingHtmlContent.setUrl(preprocessedUrl, thirdPartySdkTitle)
                            navController.navigate(Screen.HtmlContent.route)
                        }
                        // Closing words of the sentence, padded only at the start because nothing
                        // follows them in the row.
                        Text(
                            text = stringResource(R.string.agreement_content_end),
                            fontSize = 13.sp,
                            color = TextSecondary,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                    Spacer(Modifier.height(layout.cardTextGapDp.dp))
                    Text(
                        text = stringResource(R.string.agreement_third_party_sdk_summary),
                        fontSize = 12.sp,
                        color = TextSecondary,
                        lineHeight = 17.sp
                    )
                    Spacer(Modifier.height(layout.cardTextGapDp.dp))
                    Text(
                        text = stringResource(R.string.agreement_click_agree),
                        fontSize = 13.sp,
                        color = TextSecondary,
                        lineHeight = 18.sp
                    )
                    Spacer(Modifier.height(layout.cardTextGapDp.dp))
                    // Both the agree and disagree notices are formatted with the app name.
                    Text(
                        text = stringResource(
                            R.string.agreement_agree_terms,
                            stringResource(R.string.app_name)
                        ),
                        fontSize = 13.sp,
                        color = TextSecondary,
                        lineHeight = 18.sp
                    )
                    Spacer(Modifier.height(layout.cardSmallTextGapDp.dp))
                    Text(
                        text = stringResource(
                            R.string.agreement_disagree_terms,
                            stringResource(R.string.app_name)
                        ),
                        fontSize = 13.sp,
                        color = TextSecondary,
                        lineHeight = 18.sp
                    )
                }
            }

            Spacer(Modifier.height(layout.cardButtonGapDp.dp))

            // 同意 button
            val onAgreeClick = remember(context, navController) {
                {
                    // The order of steps matters. Consent is saved first, then the application's
                    // post-consent setup runs, and that step is skipped silently if the
                    // application object is not a KatipApplication. Next, the notification
                    // permission may be requested, and only then does navigation happen.
                    AgreementPreference.setAgreed(context, true)
                    (context.applicationContext as? KatipApplication)?.initializeAfterPrivacyConsent()
                    // This starts a separate activity when a request is needed, but it does not
                    // wait for it: navigation to Main follows in the same click.
                    requestPostNotificationPermissionIfNeeded(context)
                    navController.navigate(Screen.Main.route) {
                        // Popping Agreement inclusively removes it from the back stack, so Back
                        // from Main does not return to this screen.
                        popUpTo(Screen.Agreement.route) { inclusive = true }
                    }
                }
            }
            // Height comes from the layout spec. The 23dp corners and zeroed elevations give a
            // flat pill that matches the Disagree button.
            Button(
                onClick = onAgreeClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.buttonHeightDp.dp),
                shape = RoundedCornerShape(23.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ButtonBg,
                    contentColor = ButtonText
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp,
                    focusedElevation = 0.dp
                )
            ) {
                Text(
                    text = stringResource(R.string.agreement_agree),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(layout.buttonGapDp.dp))

            // 不同意 button
            val onDisagreeClick = remember(context) {
                {
                    // Refusal is stored, and then the hosting activity is closed. If findActivity
                    // finds no activity, the preference is still written but the screen stays
                    // open.
                    AgreementPreference.setAgreed(context, false)
                    context.findActivity()?.finish()
                }
            }
            // The outlined look comes from a transparent container plus a 1dp border drawn with
            // the same 23dp shape as the button.
            Button(
                onClick = onDisagreeClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.buttonHeightDp.dp)
                    .border(1.dp, TextSecondary, RoundedCornerShape(23.dp)),
                shape = RoundedCornerShape(23.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = TextSecondary
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp,
                    focusedElevation = 0.dp
                )
            ) {
                Text(
                    text = stringResource(R.string.agreement_disagree),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(layout.bottomSpacerDp.dp))
        }
    }
}

/**
 * Link-styled text that is clickable with indication set to null, so taps show no ripple. Each
 * link remembers its own interaction source.
 */
@Composable
private fun AgreementLink(text: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        text = text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        color = AccentBlue,
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    )
}

/** 同意隐私后申请通知权限 */
private fun requestPostNotificationPermissionIfNeeded(context: Context) {
    // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so nothing is
    // requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // When the permission is already granted, the function returns before any callback is
    // registered, so this path does not call initJPush.
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        return
    }
    // The callback is registered before the requester activity starts, so the result can reach it.
    // It reacts only to POST_NOTIFICATIONS and calls initJPush without checking granted.
    PermissionRequesterActivity.setOnPermissionResult { perm, granted ->
        if (perm == Manifest.permission.POST_NOTIFICATIONS) {
            (context.applicationContext as? KatipApplication)?.initJPush()
        }
    }
    val activity = context.findActivity()
    // The requester activity receives the permission name under the "extra_permission" key.
    val intent = Intent(context, PermissionRequesterActivity::class.java).apply {
        putExtra(
            "extra_permission",
            Manifest.permission.POST_NOTIFICATIONS
        )
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only when no activity was found.
        if (activity == null) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    context.startActivity(intent)
}

/**
 * Layout direction is forced to LTR, so Chinese always stays on the left and the slider offsets
 * below stay valid even when an RTL language such as Uyghur sets the app's direction.
 */
@Composable
fun AgreementLanguageSwitcher(
    isUyghur: Boolean,
    onSelectChinese: () -> Unit,
    onSelectUyghur: () -> Unit,
    modifier: Modifier = Modifier
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            // The 8dp removed here accounts for the 4dp track padding on each side. At the 120dp
            // width used by AgreementScreen, indicatorWidth is (120 − 8) / 2 = 56dp, so slideX
            // animates over 250ms to 4dp for Chinese or 60dp for Uyghur.
            val indicatorWidth = (maxWidth - 8.dp) / 2
            val slideX by animateDpAsState(
                targetValue = if (!isUyghur) 4.dp else 4.dp + indicatorWidth,
                animationSpec = tween(durationMillis = 250),
                label = "langSlider"
            )

            // RoundedCornerShape(50) is a percentage, which gives fully rounded ends. The padding
            // is applied after the background, so the indicator and labels sit 4dp inside the grey
            // track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(50))
                    .background(PillBackground)
                    .padding(4.dp)
            ) {
                // This indicator is declared before the Row, so it draws beneath the labels. Its
                // offset is measured from inside the 4dp padding, and its width is indicatorWidth
                // minus 4dp, which is 52dp in the 120dp example.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .offset(x = slideX)
                        .width(indicatorWidth - 4.dp)
                        .shadow(2.dp, RoundedCornerShape(50))
                        .clip(RoundedCornerShape(50))
                        .background(PillSegmentActiveBg)
                )

                // Two equal-weight halves split the track. Each half is clickable over its full
                // height with no ripple, and each remembers its own interaction source.
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onSelectChinese
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The selected language's label is semibold and uses the accent colour,
                        // while the other label is normal weight in the secondary colour. The
                        // Uyghur label below mirrors this with the condition inverted.
                        Text(
                            text = stringResource(R.string.agreement_lang_chinese),
                            fontSize = 15.sp,
                            fontWeight = if (!isUyghur) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (!isUyghur) AccentBlue else TextSecondary
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onSelectUyghur
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.agreement_lang_uyghur),
                            fontSize = 15.sp,
                            fontWeight = if (isUyghur) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isUyghur) AccentBlue else TextSecondary
                        )
                    }
                }
            }
        }
    }
}
