/*
 * Cancels the signed-in account using the entered verification code. On success it logs the user
 * out, shows a toast and returns to the main route. On failure it shows the error message.
 * isSubmitting is true while the request is in flight.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.UserViewModel

internal suspend fun cancelAccountAndLeave(
    isSubmitting: MutableState<Boolean>,
    verificationCode: MutableState<String>,
    userViewModel: UserViewModel,
    context: Context,
    navController: NavHostController,
) {
    isSubmitting.value = true
    val response = ServiceLocator.authService.cancelAccount(verificationCode.value)
    if (response.isSuccess) {
        userViewModel.logout()
        KatipToast.showShort(context, R.string.account_cancel_success_toast)
        navController.navigate(Screen.Main.route) {
            // Popping up to and including Main, together with launchSingleTop, leaves a single
            // fresh Main entry and no earlier screens behind it.
            popUpTo(Screen.Main.route) { inclusive = true }
            launchSingleTop = true
        }
    }
    // exceptionOrNull is null on success, so only one of the two toasts is ever shown.
    response.exceptionOrNull()?.let { error ->
        val message = error.message ?: context.getString(R.string.toast_operation_failed)
        KatipToast.showShort(context, message)
    }
    isSubmitting.value = false
}
