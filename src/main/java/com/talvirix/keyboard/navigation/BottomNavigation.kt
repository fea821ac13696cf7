/*
 * Builds the main screen: a content area above a white bottom bar with three tabs, where the tab
 * index held in MainViewModel decides which screen the content area shows. Tab clicks call the
 * view model's switch methods, and the collected selectedTab value flows back to pick both the
 * screen and each tab's icon and label colour. Bar sizes come from BottomNavigationLayoutSpec for
 * the current screen size, and the outer bar height also counts the system navigation-bar bottom
 * inset, rounded up to whole dp. On first composition, a user with no recorded agreement is sent
 * to the agreement route instead.
 */
package com.talvirix.keyboard.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.ui.screens.AccountScreen
import com.talvirix.keyboard.ui.screens.BottomNavigationLayoutSpec
import com.talvirix.keyboard.ui.screens.HomeScreen
import com.talvirix.keyboard.ui.screens.TranslateScreen
import com.talvirix.keyboard.ui.theme.navSelectedText
import com.talvirix.keyboard.ui.theme.navUnselectedText
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel
import kotlin.math.ceil

/**
 * Needs a NavHostController whose graph contains Screen.Main and Screen.Agreement routes, because
 * the agreement check navigates between them.
 */
@Composable
fun MainBottomNavigation(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    userViewModel: UserViewModel
) {
    // Captured here so the LaunchedEffect block can hand it to AgreementPreference.
    val context = LocalContext.current
    // Reading the configuration makes a change in screen size, such as a rotation, recompose this
    // function and recompute the layout spec.
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Supplies every size used below: the inner bar height, icon size, label font size and the
    // total height once an inset is added.
    val layout = BottomNavigationLayoutSpec.forScreen(
        screenHeightDp = configuration.screenHeightDp,
        screenWidthDp = configuration.screenWidthDp
    )
    // Given in pixels, and 0 when the window reports no bottom navigation-bar inset.
    val bottomInsetPx = WindowInsets.navigationBars.getBottom(density)
    // 总高度使用向上取整后的 dp 计算
    val bottomInsetDp = with(density) { bottomInsetPx.toDp() }
    // Worked example at density 2.75: 66 px is exactly 24 dp and stays 24, while 63 px is about
    // 22.9 dp and becomes 23. The rounded figure is therefore never smaller than the exact padding
    // applied to the outer box below.
    val insetForHeightDp = ceil(bottomInsetDp.value).toInt()
    // Height of the outer white box, which holds both the fixed bar and the inset area under it.
    val barHeight = layout.totalBarHeightDp(insetForHeightDp).dp

    // Each new value recomposes this function, swapping the content screen and the selected
    // drawables together.
    val selectedTab by mainViewModel.selectedTab.collectAsState()

    // Check if user has agreed (runs only once when composable enters composition)
    LaunchedEffect(Unit) {
        // The flag is read only when this composable enters composition, so a later change to it
        // is not noticed until the screen is composed again.
        if (!AgreementPreference.hasAgreed(context)) {
            navController.navigate(Screen.Agreement.route) {
                // Removing Main inclusively from the back stack means pressing back on the
                // agreement screen does not return to the main screen.
                popUpTo(Screen.Main.route) { inclusive = true }
            }
        }
    }

    // The content box takes weight(1f), so it gets whatever height is left after the fixed-height
    // bar.
    Column(modifier = Modifier.fillMaxSize()) {
        // 1. 内容区 (占据剩余空间)
        Box(modifier = Modifier.weight(1f)) {
            // 直接切换内容，不使用动画
            when (selectedTab) {
                // Indices 0, 1 and 2 must match what switchToHome, switchToTranslate and
                // switchToAccount set, and any other value leaves the content box empty.
                0 -> HomeScreen(
                    model = mainViewModel
                )
                // Gets the controller as well as both view models, so it can navigate and read
                // user state.
                1 -> TranslateScreen(navController = navController, mainViewModel = mainViewModel,
                    userViewModel = userViewModel)
                // The tab index stays 2 while this screen navigates away through the shared
                // controller.
                2 -> AccountScreen(navController, userViewModel)
            }
        }

        // 2. 底部导航栏 (始终可见)
        // 背景包含 inset（适配手势条），内层为固定高度的 NavigationBar 并顶部对齐
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .background(androidx.compose.ui.graphics.Color.White)
                .padding(bottom = bottomInsetDp)
        ) {
            // The three items below differ only in index, click handler, drawables, string and
            // description, so a change to one pattern must be copied to all three. With icon tint
            // Unspecified and a transparent indicator, selection shows only through the swapped
            // drawable and the label colour. Each item remembers its own MutableInteractionSource.
            NavigationBar(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(layout.barHeightDp.dp),
                containerColor = androidx.compose.ui.graphics.Color.White,
                // 由外层背景容纳 bottom inset，NavigationBar 只保留水平 insets
                windowInsets = WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal)
            ) {
            // Home tab
            NavigationBarItem(
                selected = selectedTab == 0,
                onClick = { mainViewModel.switchToHome() },
                icon = {
                    Icon(
                        painter = painterResource(
                            id = if (selectedTab == 0) R.drawable.home_selectd else R.drawable.home
                        ),
                        contentDescription = "Home",
                        modifier = Modifier.size(layout.iconSizeDp.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                },
                label = {
                    Text(
                        text = stringResource(R.string.home),
                        fontSize = layout.labelFontSizeSp.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    selectedTextColor = navSelectedText,
                    indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                    unselectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    unselectedTextColor = navUnselectedText
                ),
                interactionSource = remember { MutableInteractionSource() }
            )

            // Translate tab
            NavigationBarItem(
                selected = selectedTab == 1,
                onClick = { mainViewModel.switchToTranslate() },
                icon = {
                    Icon(
                        painter = painterResource(
                            id = if (selectedTab == 1) R.drawable.translate_selectd else R.drawable.translate
                        ),
                        contentDescription = "Translate",
                        modifier = Modifier.size(layout.iconSizeDp.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                },
                label = {
                    Text(
                        text = stringResource(R.string.translate),
                        fontSize = layout.labelFontSizeSp.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    selectedTextColor = navSelectedText,
                    indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                    unselectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    unselectedTextColor = navUnselectedText
                ),
                interactionSource = remember { MutableInteractionSource() }
            )

            // Account tab
            NavigationBarItem(
                selected = selectedTab == 2,
                onClick = { mainViewModel.switchToAccount() },
                icon = {
                    Icon(
                        painter = painterResource(
                            id = if (selectedTab == 2) R.drawable.sccount_selectd else R.drawable.account
                        ),
                        contentDescription = "Account",
                        modifier = Modifier.size(layout.iconSizeDp.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                },
                label = {
                    Text(
                        text = stringResource(R.string.account),
                        fontSize = layout.labelFontSizeSp.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    selectedTextColor = navSelectedText,
                    indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                    unselectedIconColor = androidx.compose.ui.graphics.Color.Unspecified,
                    unselectedTextColor = navUnselectedText
                ),
                interactionSource = remember { MutableInteractionSource() }
            )
            }
        }
    }
}
