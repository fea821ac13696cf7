/*
 * Requests a verification code for account cancellation, sent to the current user's phone. It
 * returns without a request when there is no user or no phone. On success it shows a toast and
 * sets the resend countdown to 60. On failure it shows the error's message, falling back to a
 * generic send-failed string.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.User
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast

internal suspend fun sendAccountCancelCode(
    userState: State<User?>,
    context: Context,
    countdownSend: MutableIntState,
) {
    val phone = userState.value?.phone ?: return
    val response = ServiceLocator.authService.sendVerificationCode(phone)
    if (response.isSuccess) {
        KatipToast.showShort(context, R.string.account_cancel_code_sent)
        countdownSend.intValue = 60
    }
    response.exceptionOrNull()?.let { error ->
        val message = error.message ?: context.getString(R.string.account_cancel_send_failed)
        KatipToast.showShort(context, message)
    }
}
