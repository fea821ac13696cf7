/*
 * Loads system config from the API service into a Compose state holder.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.service.ServiceLocator

private suspend fun loadSystemConfig(systemConfig: MutableState<SystemConfigData>) {
    // A thrown exception becomes null and ends the call, so the state keeps its old value.
    val response = runCatching { ServiceLocator.apiService.getSystemConfig() }.getOrNull() ?: return
    if (response.success) response.data?.let { systemConfig.value = it }
}
