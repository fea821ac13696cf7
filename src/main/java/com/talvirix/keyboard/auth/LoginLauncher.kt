package com.talvirix.keyboard.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.talvirix.keyboard.viewmodel.UserViewModel

/**
 * Gives a composable a LoginLauncherState built from the current Context, NavController and
 * UserViewModel.
 */
@Composable
fun rememberLoginLauncher(
    navController: NavController,
    userViewModel: UserViewModel
): LoginLauncherState {
    val context = LocalContext.current
    // Keyed on all three inputs, so the state is rebuilt only when one of them changes.
    return remember(context, navController, userViewModel) {
        LoginLauncherState(context, navController, userViewModel)
    }
}
