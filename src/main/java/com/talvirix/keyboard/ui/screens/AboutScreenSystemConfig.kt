/*
 * Loads the system config for the About screen and stores its data in the given state only when
 * the request returns and reports success. A thrown error or an unsuccessful response leaves the
 * state as it was.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.service.ServiceLocator

internal suspend fun loadAboutSystemConfig(config: MutableState<SystemConfigData?>) {
    runCatching { ServiceLocator.apiService.getSystemConfig() }
        .onSuccess { response ->
            if (response.success) config.value = response.data
        }
}
