package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.BaseResponse
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.service.ServiceLocator

private suspend fun loadSystemConfig(
    config: MutableState<SystemConfigData?>
) {
    // Any thrown failure becomes null, so a failed or unsuccessful call leaves the previous config
    // untouched.
    val response = runCatching {
        ServiceLocator.apiService.getSystemConfig()
    }.getOrNull()

    if (response?.success == true) {
        config.value = response.data
    }
}
