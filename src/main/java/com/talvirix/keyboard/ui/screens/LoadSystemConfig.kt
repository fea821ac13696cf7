/*
 * Fetches the system configuration and writes its data into the given state only when the response
 * reports success; on a thrown error or an unsuccessful response the state keeps its previous
 * value.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.service.ServiceLocator

internal suspend fun loadSystemConfig(systemConfig: MutableState<SystemConfigData?>) {
    runCatching {
        ServiceLocator.apiService.getSystemConfig()
    }.onSuccess { response ->
        if (response.success) {
            systemConfig.value = response.data
        }
    }
}
