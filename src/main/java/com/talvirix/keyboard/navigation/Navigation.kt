/*
 * Builds the app's Compose navigation graph: one NavHost that starts at the splash route and maps
 * each route to its screen, passing the same MainViewModel and UserViewModel to the screens that
 * take them. On first composition, a one-shot effect reads boolean extras from the hosting
 * Activity's intent. It then jumps to the main route, dropping splash from the back stack, and
 * either opens keyboard settings or switches the main tab. A second effect collects the view
 * model's keyboard-settings events for as long as this composable stays composed. Photo preview
 * and phone verification receive encoded route arguments that are decoded here before being passed
 * on.
 */
package com.talvirix.keyboard.navigation

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.talvirix.keyboard.ui.screens.AboutScreen
import com.talvirix.keyboard.ui.screens.AccountCancelScreen
import com.talvirix.keyboard.ui.screens.AddEditCommonWordScreen
import com.talvirix.keyboard.ui.screens.AgreementScreen
import com.talvirix.keyboard.ui.screens.CommonWordScreen
import com.talvirix.keyboard.ui.screens.HtmlContentScreen
import com.talvirix.keyboard.ui.screens.KeyboardSettingsScreen
import com.talvirix.keyboard.ui.screens.KeyboardSetupScreen
import com.talvirix.keyboard.ui.screens.OCRCameraScreen
import com.talvirix.keyboard.ui.screens.PhoneNumberVerificationScreen
import com.talvirix.keyboard.ui.screens.PhotoPreviewScreen
import com.talvirix.keyboard.ui.screens.PushHealthScreen
import com.talvirix.keyboard.ui.screens.SharePromotionScreen
import com.talvirix.keyboard.ui.screens.SplashScreen
import com.talvirix.keyboard.ui.screens.TranslateHistoryScreen
import com.talvirix.keyboard.ui.screens.UserInfoScreen
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel
import kotlinx.coroutines.flow.collectLatest

/**
 * Intent extra keys; a launcher sets one of them to true to choose where the graph lands on start.
 */
const val EXTRA_OPEN_TRANSLATE = "OPEN_TRANSLATE"
const val EXTRA_OPEN_FOR_LOGIN = "OPEN_FOR_LOGIN"
const val EXTRA_OPEN_KEYBOARD_SETTINGS = "OPEN_KEYBOARD_SETTINGS"

/**
 * The view model defaults come from viewModel(), which scopes them to the owner in scope where
 * SetupNavGraph is called, so destinations receiving mainViewModel or userViewModel here share one
 * instance instead of getting one per back-stack entry.
 */
@Composable
fun SetupNavGraph(
    navController: NavHostController,
    mainViewModel: MainViewModel = viewModel(),
    userViewModel: UserViewModel = viewModel()
) {
    val context = LocalContext.current
    
    // Check if we should navigate to specific page
    LaunchedEffect(Unit) {
        // The safe cast gives null when the context is not an Activity; then all three flags are
        // false and no redirect happens.
        val activity = context as? Activity
        val openTranslate = activity?.intent?.getBooleanExtra(EXTRA_OPEN_TRANSLATE, false) == true
        val openForLogin = activity?.intent?.getBooleanExtra(EXTRA_OPEN_FOR_LOGIN, false) == true
        val openKeyboardSettings = activity?.intent?.getBooleanExtra(EXTRA_OPEN_KEYBOARD_SETTINGS, false) == true
        
        // Only one extra is honoured per launch, checked in the order keyboard settings, login,
        // translate. Each branch removes its extra first, so if this effect runs again with the
        // same intent, for example after the Activity is recreated, it does not redirect a second
        // time.
        if (openKeyboardSettings) {
            activity?.intent?.removeExtra(EXTRA_OPEN_KEYBOARD_SETTINGS)
            // Navigate directly to keyboard settings
            navController.navigate(Screen.Main.route) {
                // Popping up to Splash inclusively removes the splash entry, so Back from Main
                // does not return to it; KeyboardSettings is then pushed above Main, and Back from
                // it lands on Main.
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
            navController.navigate(Screen.KeyboardSettings.route)
        } else if (openForLogin) {
            activity?.intent?.removeExtra(EXTRA_OPEN_FOR_LOGIN)
            // Switch to account tab
            navController.navigate(Screen.Main.route) {
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
            // Login and translate have no routes of their own; the tab change goes through
            // mainViewModel, the same instance handed to MainBottomNavigation below.
            mainViewModel.switchToAccount()
        } else if (openTranslate) {
            activity?.intent?.removeExtra(EXTRA_OPEN_TRANSLATE)
            // Switch to translation tab
            navController.navigate(Screen.Main.route) {
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
            mainViewModel.switchToTranslate()
        }
    }
    
    // Listen for keyboard settings navigation events
    LaunchedEffect(Unit) {
        // Each emission pushes a new KeyboardSettings entry onto the back stack; collection ends
        // only when this effect leaves composition.
        mainViewModel.openKeyboardSettings.collectLatest {
            // Navigate to keyboard settings screen
            navController.navigate(Screen.KeyboardSettings.route)
        }
    }
    
    NavHost(
        navController = navController,
        startDestination = Screen.Splash.route
    ) {
        composable(Screen.Splash.route) {
            SplashScreen(navController)
        }
        
        composable(Screen.Agreement.route) {
            AgreementScreen(navController)
        }
        
        composable(Screen.KeyboardSetup.route) {
            KeyboardSetupScreen(navController)
        }
        
        composable(Screen.Main.route) {
            MainBottomNavigation(
                navController = navController,
                mainViewModel = mainViewModel,
                userViewModel = userViewModel
            )
        }
        
        // No NavType is given, so the type is taken from the empty-string defaults and all three
        // arguments are read as strings.
        composable(
            route = Screen.PhotoPreview.route,
            arguments = listOf(
                navArgument("photoUri") { defaultValue = "" },
                navArgument("from") { defaultValue = "" },
                navArgument("to") { defaultValue = "" }
            )
        ) { backStackEntry ->
            val photoUriEncoded = backStackEntry.arguments?.getString("photoUri") ?: ""
            val from = backStackEntry.arguments?.getString("from") ?: ""
            val to = backStackEntry.arguments?.getString("to") ?: ""
            
            // Decode the Base64-encoded URI string
            val photoUri = try {
                // Base64 keeps the URI's own slashes and colons out of the route path; malformed
                // Base64 throws, which is caught and passed on as a null photoUri.
                val decoded = android.util.Base64.decode(photoUriEncoded, android.util.Base64.DEFAULT)
                val uriString = String(decoded, Charsets.UTF_8)
                uriString.toUri()
            } catch (e: Exception) {
                null
            }
            
            PhotoPreviewScreen(
                photoUri = photoUri,
                from = from,
                to = to,
                navController = navController,
                mainViewModel = mainViewModel
            )
        }
        
        // This route is written inline rather than taken from Screen; both segments have defaults,
        // false and empty.
        composable(
            route = "phone_number_verification/{isBindingPhone}/{wechatCode}",
            arguments = listOf(
                navArgument("isBindingPhone") { 
                    type = NavType.BoolType
                    defaultValue = false 
                },
                navArgument("wechatCode") { 
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            val isBindingPhone = backStackEntry.arguments?.getBoolean("isBindingPhone") ?: false
            val wechatCode = backStackEntry.arguments?.getString("wechatCode") ?: ""
            // Decode the URL-encoded wechatCode
            val decodedWechatCode = try {
                // URLDecoder turns %XX escapes and '+' back into characters; a malformed escape
                // throws, and the code falls back to an empty code rather than passing on the raw
                // value.
                java.net.URLDecoder.decode(wechatCode, Charsets.UTF_8.name())
            } catch (e: Exception) {
                ""
            }
            PhoneNumberVerificationScreen(
                navController = navController,
                mainViewModel = mainViewModel,
                isBindingPhone = isBindingPhone,
                wechatCode = decodedWechatCode
            )
        }
        
        composable(Screen.CommonWord.route) {
            CommonWordScreen(navController)
        }
        
        composable(Screen.TranslateHistory.route) {
            TranslateHistoryScreen(navController, mainViewModel, userViewModel)
        }
        
        composable(
            route = Screen.AddEditCommonWord.route,
            arguments = listOf(
                navArgument("phraseId") {
                    type = NavType.StringType
                    defaultValue = "new"
                }
            )
        ) { backStackEntry ->
            val phraseIdStr = backStackEntry.arguments?.getString("phraseId") ?: "new"
            // "new" or an empty string means no id; any other value is parsed as an Int, so "42"
            // gives 42, while a non-numeric value such as "abc" also gives null, the same as
            // "new".
            val phraseId = if (phraseIdStr == "new" || phraseIdStr == "") null else phraseIdStr.toIntOrNull()
            AddEditCommonWordScreen(navController, phraseId)
        }
        
        composable(
            route = Screen.OCRCamera.route,
            arguments = listOf(
                navArgument("ocrLanguage") {
                    type = NavType.StringType
                    defaultValue = "zh"
                }
            )
        ) { backStackEntry ->
            val ocrLanguage = backStackEntry.arguments?.getString("ocrLanguage") ?: "zh"
            OCRCameraScreen(navController, ocrLanguage)
        }
        
        composable(Screen.UserInfo.route) {
            // UserInfo and AccountCancel receive the same userViewModel as the main tabs, so state
            // they change is seen there without reloading.
            UserInfoScreen(navController, userViewModel)
        }
        
        composable(Screen.KeyboardSettings.route) {
            KeyboardSettingsScreen(navController)
        }
        
        composable(Screen.About.route) {
            AboutScreen(navController, mainViewModel)
        }
        
        composable(Screen.PushHealth.route) {
            PushHealthScreen(navController = navController)
        }
        
        composable(Screen.HtmlContent.route) {
            HtmlContentScreen(
                navController = navController
            )
        }
        
        composable(Screen.AccountCancel.route) {
            AccountCancelScreen(navController, userViewModel)
        }
        
        composable(Screen.SharePromotion.route) {
            SharePromotionScreen(navController)
        }
    }
}
