/*
 * Draws a phone-number login screen in Compose: a cropped header image, a masked number, a primary
 * login button, a secondary outlined button, an agreement checkbox row, and a bordered social
 * icon. Every size comes from a PhoneLoginLayoutSpec chosen from the current screen width and
 * height. The checkbox state lives here and is passed down to the stateless CircularCheckbox,
 * which the login button reads to decide whether to warn. Tapping the agreement link shows a modal
 * bottom sheet through a shared sheet state and coroutine scope.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ui.components.GenericModalBottomSheet
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.theme.KatipTheme
import kotlinx.coroutines.launch

@Composable
fun PhoneLoginScreen(navController: NavHostController) {
    // Survives recomposition but not process death or configuration change, so the agreement box
    // starts unchecked again after rotation.
    var isChecked by remember { mutableStateOf(false) }
    // Skipping the partial state means show() opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Recomputed whenever the configuration changes, so rotating the device picks a new set of
    // sizes.
    val layoutSpec = PhoneLoginLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )

    // imePadding comes before verticalScroll so the scrollable area shrinks above the keyboard and
    // hidden content can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(layoutSpec.topImageHeightDp.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Crop fills the fixed-height box and cuts off the overflow instead of letting the
            // image change the header height.
            Image(
                painter = painterResource(id = R.drawable.top_bg),
                contentDescription = "Top Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The number is a fixed literal, so no user data reaches this text.
            Text(
                text = "100****0000",
                color = Color(0xFF121212),
                fontSize = layoutSpec.phoneNumberFontSizeSp.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(layoutSpec.numberButtonGapDp.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // widthIn caps the width before fillMaxWidth fills it, so the button takes the smaller
            // of the cap and the available width. For example, a 320 cap on a 360-wide column
            // gives 320, and on a 300-wide column gives 300. Clip comes before background and
            // clickable so both the fill and the ripple stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .widthIn(max = layoutSpec.buttonWidthDp.dp)
                    .fillMaxWidth()
                    .height(layoutSpec.buttonHeightDp.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF0280FB))
                    .clickable {
                        scope.launch {
                            // The toast runs inside a coroutine launched from the composition
                            // scope, and any exception it throws is caught and shown as a second
                            // toast.
                            try {
                                // Login requires the agreement to be accepted first
                                if (!isChecked) {
                                    KatipToast.showShort(context, R.string.toast_agree_policy)
                                }
                            } catch (e: Exception) {
                                // Appends the exception message to the localized failure text. A
                                // null message appears as the word null.
                                KatipToast.showShort(
                                    context,
                                    context.getString(R.string.toast_login_failed) + "：${e.message}"
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.phone_number_login),
                    color = Color(0xFFFFFFFF),
                    fontSize = 22.sp
                )
            }

            Spacer(modifier = Modifier.height(layoutSpec.sectionGapDp.dp))

            // No clip is applied here, so only the border follows the 14dp rounded shape. The
            // transparent background draws nothing.
            Box(
                modifier = Modifier
                    .widthIn(max = layoutSpec.buttonWidthDp.dp)
                    .fillMaxWidth()
                    .height(layoutSpec.buttonHeightDp.dp)
                    .background(color = Color.Transparent)
                    .border(
                        width = 1.dp,
                        color = Color(0xFFB2BAC7),
                        shape = RoundedCornerShape(14.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.other_phone_number_login),
                    color = Color(0xFFB2BAC7),
                    fontSize = 22.sp
                )
            }

            Spacer(modifier = Modifier.height(layoutSpec.sectionGapDp.dp))

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox owns no state. It reports the toggled value and this lambda writes
                // it back into isChecked, which recomposes both the box and the login check.
                CircularCheckbox(
                    isChecked = isChecked,
                    onCheckedChange = { isChecked = it }
                )

                Spacer(modifier = Modifier.width(layoutSpec.agreementTextGapDp.dp))

                Text(
                    text = stringResource(R.string.ok),
                    modifier = Modifier.clickable {
                        // show() is a suspending animation, so it must run in a coroutine scope
                        // rather than directly in the click handler.
                        scope.launch {
                            sheetState.show()
                        }
                    },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.width(layoutSpec.agreementTextGapDp.dp))
                Text(
                    text = stringResource(R.string.arrgements),
                    color = Color(0xFF696969),
                    fontSize = 15.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(layoutSpec.sectionGapDp.dp))

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 10.dp)
        )

        // The fixed row height with vertical centering keeps the icon container in the middle of
        // the band below the divider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(layoutSpec.socialSectionHeightDp.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 75dp corner radius is at least half of any container size up to 150dp, which
            // makes the border a full circle at those sizes.
            Box(
                modifier = Modifier
                    .width(layoutSpec.socialContainerSizeDp.dp)
                    .height(layoutSpec.socialContainerSizeDp.dp)
                    .border(1.dp, Color(0xFFE9ECF3), RoundedCornerShape(75.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.wechat),
                    contentDescription = null,
                    modifier = Modifier
                        .width(layoutSpec.wechatIconWidthDp.dp)
                        .height(layoutSpec.wechatIconHeightDp.dp)
                )
            }
        }

        // The sheet is in the composition only while the state reports it visible. The onDismiss
        // callback hides it through the shared scope, which removes it again. The sheet body is
        // empty.
        if (sheetState.isVisible) {
            GenericModalBottomSheet(
                sheetState = sheetState,
                onDismissRequest = { },
                title = "ئابونتلار كېلىشىمى",
                onDismiss = { scope.launch { sheetState.hide() } }
            ) {

            }
        }
    }
}

/**
 * Draws an 18dp round checkbox whose checked state is owned by the caller. A click reports the
 * negated value and leaves the change to the caller.
 */
@Composable
fun CircularCheckbox(
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {

    // The animated value is read on every composition, so checking the box fades the tick in from
    // transparent. Unchecking removes the icon at once, so no fade-out is seen.
    val iconColor by animateColorAsState(
        targetValue = if (isChecked) Color.White else Color.Transparent
    )
    // Clip comes before background and clickable so the fill and the touch ripple are both round.
    // The border is drawn with its own circle shape.
    Box(
        modifier = modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(
                color = if (isChecked) Color.Blue else Color.Transparent
            )
            .border(
                width = 1.dp,
                color = if (isChecked) Color.Blue else Color.Gray,
                shape = CircleShape
            )
            .clickable { onCheckedChange(!isChecked) },
        contentAlignment = Alignment.Center
    ) {
        // The tick is composed only while checked, so an unchecked box shows just the grey
        // outline.
        if (isChecked) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Checked",
                tint = iconColor
            )
        }
    }
}

/**
 * rememberNavController works here without a navigation host because the screen only receives the
 * controller and never navigates with it. The theme wrapper supplies the color scheme that the
 * agreement link reads.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun PhoneLoginScreenPreview() {
    val navController = rememberNavController()
    KatipTheme {
        PhoneLoginScreen(navController = navController)
    }
}
