/*
 * Walks the user through enabling this app's input method in system settings and then making it
 * the current keyboard, and leaves the screen once both are done. KeyboardSetupScreen keeps a
 * status from checkKeyboardStatus and re-checks it every 500 ms. That status picks between a
 * progress view and a two-step view, and sets which StepButton is active. The buttons open the
 * system input-method settings or the input-method picker. The user's changes there are seen only
 * through the polling loop. Once the keyboard is enabled and selected, the screen goes to the main
 * or agreement route, depending on AgreementPreference.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavHostController
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.preference.AgreementPreference
import kotlinx.coroutines.delay

@Composable
fun KeyboardSetupScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember has no key, so this first check runs once when the screen enters composition and
    // the first frame already shows the real status; after that only the polling loop writes it.
    var keyboardStatus by remember { mutableStateOf(checkKeyboardStatus(context)) }
    val languageManager = LanguageManager.getInstance(context)
    val isUyghur = languageManager.isUyghur()
    val configuration = LocalConfiguration.current
    // Recomputed whenever the configuration changes, so rotating the device, which swaps height
    // and width, also updates every size taken from layoutSpec.
    val layoutSpec = KeyboardSetupLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )
    
    // 定期检查键盘状态
    LaunchedEffect(Unit) {
        // With the Unit key the loop starts once and is not restarted by recomposition; it ends
        // only when the effect is cancelled, which happens when navigation removes this screen
        // from composition.
        while (true) {
            delay(500)
            val newStatus = checkKeyboardStatus(context)
            // The second clause re-enters the navigation branch on every tick while the keyboard
            // is selected, including when the status was already ENABLED_AND_SELECTED at first
            // composition, where no change would ever be seen.
            if (newStatus != keyboardStatus || newStatus == KeyboardStatus.ENABLED_AND_SELECTED) {
                keyboardStatus = newStatus
                // 如果状态变为已启用且已选择，自动进入下一步
                if (newStatus == KeyboardStatus.ENABLED_AND_SELECTED) {
                    // This extra pause keeps the progress view visible briefly; for example, if
                    // the user selects the keyboard just after a poll, the next poll sees it up to
                    // 500 ms later and navigation starts 500 ms after that.
                    delay(500)
                    // popUpTo with inclusive removes this setup screen from the back stack on both
                    // routes, so Back from the next screen does not return here.
                    if (AgreementPreference.hasAgreed(context)) {
                        navController.navigate(Screen.Main.route) {
                            popUpTo(Screen.KeyboardSetup.route) { inclusive = true }
                        }
                    } else {
                        navController.navigate(Screen.Agreement.route) {
                            popUpTo(Screen.KeyboardSetup.route) { inclusive = true }
                        }
                    }
                }
            }
        }
    }
    
    val colorScheme = MaterialTheme.colorScheme
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.background)
    ) {
        // The selected state only shows a spinner while the polling effect navigates away; the
        // other two states share the step layout.
        when (keyboardStatus) {
            KeyboardStatus.ENABLED_AND_SELECTED -> {
                // 已完成所有步骤，自动进入下一步
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = com.talvirix.keyboard.ui.theme.Blue40,
                        strokeWidth = 3.dp
                    )
                    
                    Spacer(modifier = Modifier.height(20.dp))
                    
                    Text(
                        text = stringResource(R.string.keyboard_setup_desc_setting),
                        color = colorScheme.onBackground.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(
                            horizontal = layoutSpec.horizontalPaddingDp.dp,
                            vertical = 0.dp
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 语言切换固定在顶部左侧
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Forcing left-to-right keeps the Chinese segment on the left and the
                        // Uyghur segment on the right, whatever the surrounding layout direction
                        // is, so the slider's offsets line up with the labels.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            CompactLanguageSwitcher(
                                isUyghur = isUyghur,
                                onSelectChinese = { languageManager.switchToChinese() },
                                onSelectUyghur = { languageManager.switchToUyghur() },
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                            )
                        }
                    }
                    // weight(1f) gives this column the height left below the language switcher,
                    // and verticalScroll lets the logo, text and buttons scroll when that height
                    // is too small for them.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = layoutSpec.centerVerticalPaddingDp.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // shadow comes before clip so the shadow is drawn outside the rounded
                            // corners; padding after background insets the image inside the
                            // surface-colored tile.
                            Box(
                                modifier = Modifier
                                    .size(layoutSpec.logoSizeDp.dp)
                                    .shadow(4.dp, RoundedCornerShape(layoutSpec.logoCornerRadiusDp.dp))
                                    .clip(RoundedCornerShape(layoutSpec.logoCornerRadiusDp.dp))
                                    .background(colorScheme.surface)
                                    .padding(layoutSpec.logoInnerPaddingDp.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.img),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit
                                )
                            }

                            Spacer(modifier = Modifier.height(layoutSpec.logoTitleGapDp.dp))

                            Text(
                                text = stringResource(R.string.keyboard_setup_title),
                                color = com.talvirix.keyboard.ui.theme.navSelectedText,
                                fontSize = layoutSpec.titleFontSizeSp.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(layoutSpec.titleDescGapDp.dp))

                            // Only NOT_ENABLED and ENABLED_NOT_SELECTED reach this branch, so the
                            // else text covers exactly the enabled-but-not-selected case.
                            Text(
                                text = if (keyboardStatus == KeyboardStatus.NOT_ENABLED) {
                                    stringResource(R.string.keyboard_setup_desc_not_enabled)
                                } else {
                                    stringResource(R.string.keyboard_setup_desc_enabled_not_selected)
                                },
                                color = com.talvirix.keyboard.ui.theme.navUnselectedText,
                                fontSize = layoutSpec.descriptionFontSizeSp.sp,
                                textAlign = TextAlign.Center
                            )
                        }

                        Spacer(modifier = Modifier.height(layoutSpec.contentButtonGapDp.dp))

                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(layoutSpec.stepButtonGapDp.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // NOT_ENABLED leaves step 1 blue and tappable and step 2 disabled;
                            // ENABLED_NOT_SELECTED marks step 1 done and disabled and makes step 2
                            // blue and tappable.
                            val step1Completed = keyboardStatus != KeyboardStatus.NOT_ENABLED
                            val step2Completed = keyboardStatus == KeyboardStatus.ENABLED_AND_SELECTED

                            StepButton(
                                text = stringResource(R.string.keyboard_setup_btn1_full),
                                isPrimary = !step1Completed,
                                isDone = step1Completed,
                                enabled = !step1Completed,
                                heightDp = layoutSpec.stepButtonHeightDp,
                                cornerRadiusDp = layoutSpec.stepButtonCornerRadiusDp,
                                horizontalPaddingDp = layoutSpec.stepButtonHorizontalPaddingDp,
                                onClick = { openKeyboardSettings(context) }
                            )

                            // isDone stays false because this layout never shows the selected
                            // state; once selected, the spinner view replaces it.
                            StepButton(
                                text = stringResource(R.string.keyboard_setup_btn2_full),
                                isPrimary = step1Completed && !step2Completed,
                                isDone = false,
                                enabled = step1Completed && !step2Completed,
                                heightDp = layoutSpec.stepButtonHeightDp,
                                cornerRadiusDp = layoutSpec.stepButtonCornerRadiusDp,
                                horizontalPaddingDp = layoutSpec.stepButtonHorizontalPaddingDp,
                                onClick = { showInputMethodPicker(context) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * These pill colors are fixed values, not theme colors, so they stay the same in dark mode.
 */
private val PillBackground = Color(0xFFF0F2F5)
private val PillSegmentActiveBg = Color(0xFFFFFFFF)

/**
 * 紧凑型语言切换器，宽度 100.dp
 */
@Composable
private fun CompactLanguageSwitcher(
    isUyghur: Boolean,
    onSelectChinese: () -> Unit,
    onSelectUyghur: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Inside the 4 dp padding the inner area is 92 dp wide, and the two weighted label boxes split
    // it into 46 dp halves.
    Box(
        modifier = modifier
            .width(100.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(PillBackground)
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The slider is 42 dp wide and animates over 250 ms. At offset 4 dp it spans 4–46 dp for
        // Chinese; at offset 50 dp it spans 50–92 dp for Uyghur.
        val sliderWidth = 46.dp
        val sliderOffset by animateDpAsState(
            targetValue = if (isUyghur) sliderWidth + 4.dp else 4.dp,
            animationSpec = tween(durationMillis = 250),
            label = "langSlider"
        )
        // Drawn before the Row, so the white slider sits underneath the labels.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .offset(x = sliderOffset)
                .width(sliderWidth - 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(PillSegmentActiveBg)
        )
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The ripple is turned off, so the sliding highlight and the label color change are
            // the only feedback for a tap.
            val chineseInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = chineseInteraction,
                        indication = null,
                        onClick = onSelectChinese
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.agreement_lang_chinese),
                    color = if (!isUyghur) com.talvirix.keyboard.ui.theme.Blue40 else com.talvirix.keyboard.ui.theme.navUnselectedText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // Same tap setup as the Chinese segment; the label colors swap on isUyghur.
            val uyghurInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = uyghurInteraction,
                        indication = null,
                        onClick = onSelectUyghur
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.agreement_lang_uyghur),
                    color = if (isUyghur) com.talvirix.keyboard.ui.theme.Blue40 else com.talvirix.keyboard.ui.theme.navUnselectedText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * isDone takes precedence over isPrimary when choosing colors; for example, step 1 after enabling
 * gets isDone true and isPrimary false and is drawn with surfaceVariant and the unselected text
 * color. With neither flag set, the button uses primaryContainer.
 */
@Composable
private fun StepButton(
    text: String,
    isPrimary: Boolean,
    isDone: Boolean,
    enabled: Boolean,
    heightDp: Int,
    cornerRadiusDp: Int,
    horizontalPaddingDp: Int,
    onClick: () -> Unit
) {
    // 完成后使用 surfaceVariant，主步骤使用蓝色，其余使用 primaryContainer
    val colorScheme = MaterialTheme.colorScheme
    val (bg, textColor, iconColor) = if (isDone) {
        Triple(colorScheme.surfaceVariant, com.talvirix.keyboard.ui.theme.navUnselectedText, com.talvirix.keyboard.ui.theme.navUnselectedText)
    } else if (isPrimary) {
        Triple(com.talvirix.keyboard.ui.theme.Blue40, Color.White, Color.White)
    } else {
        Triple(colorScheme.primaryContainer, colorScheme.onPrimaryContainer, colorScheme.onPrimaryContainer)
    }
    
    // 使用 Row + clickable 实现
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(cornerRadiusDp.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPaddingDp.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all width not taken by the 20 dp arrow, so long translated
        // text wraps instead of pushing the arrow out.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // Completed steps drop the arrow, which, along with the muted colors, marks them as
        // finished.
        if (!isDone) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconColor
            )
        }
    }
}

/**
 * Selection is only checked after the input method is found enabled, so the three results are
 * exclusive and NOT_ENABLED wins when neither holds.
 */
private fun checkKeyboardStatus(context: Context): KeyboardStatus {
    // The id is compared as an exact string against the ids the system reports, so it must use the
    // same package-slash-class form the platform uses for this service.
    val imeId = "${context.packageName}/.ime.KatipInputMethodService"
    if (!isKeyboardEnabled(context, imeId)) {
        return KeyboardStatus.NOT_ENABLED
    }
    if (!isKeyboardSelected(context, imeId)) {
        return KeyboardStatus.ENABLED_NOT_SELECTED
    }
    return KeyboardStatus.ENABLED_AND_SELECTED
}

/**
 * Check if the keyboard is enabled using InputMethodManager.
 */
private fun isKeyboardEnabled(context: Context, imeId: String): Boolean {
    // A missing input method manager or any exception counts as not enabled, which keeps the
    // screen on step 1 rather than failing.
    return try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return false
        val enabledInputMethods = imm.enabledInputMethodList
        if (enabledInputMethods.isEmpty()) {
            false
        } else {
            enabledInputMethods.any { it.id == imeId }
        }
    } catch (e: Exception) {
        false
    }
}

/**
 * DEFAULT_INPUT_METHOD holds the id of the current input method; when it is null the keyboard is
 * treated as not selected.
 */
private fun isKeyboardSelected(context: Context, imeId: String): Boolean {
    val currentInput = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.DEFAULT_INPUT_METHOD
    ) ?: return false
    return currentInput == imeId
}

private fun openKeyboardSettings(context: Context) {
    try {
        val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity. If no
        // activity handles the action, the exception is only logged, the user stays here, and
        // polling continues.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The picker is only shown when the input method manager exists; the user's choice is picked up by
 * the next status poll.
 */
private fun showInputMethodPicker(context: Context) {
    try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showInputMethodPicker()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
