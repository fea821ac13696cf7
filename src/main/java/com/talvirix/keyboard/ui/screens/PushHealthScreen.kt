package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.push.JPushHealthMonitor
import java.text.DateFormat
import java.util.Date

/**
 * 推送状态检查页：展示 JPushHealthMonitor.state，进入时和点“刷新”时重新读取。
 */
@Composable
fun PushHealthScreen(navController: NavHostController) {
    val context = LocalContext.current
    val state by JPushHealthMonitor.state.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) { JPushHealthMonitor.refresh(context) }

    val yes = stringResource(R.string.push_health_yes)
    val no = stringResource(R.string.push_health_no)
    val unknown = stringResource(R.string.push_health_unknown)
    val unavailable = stringResource(R.string.push_health_unavailable)

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        TopAppBar(
            title = pushHealthTitle,
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = pushHealthBackIcon) },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            HealthRow(stringResource(R.string.push_health_configured), if (state.configured) yes else no)
            HealthRow(stringResource(R.string.push_health_app_key), state.appKeyMasked.ifBlank { unavailable })
            HealthRow(stringResource(R.string.push_health_sdk_initialized), if (state.initialized) yes else no)
            // null means the SDK never reported, which is not the same as disconnected
            HealthRow(
                stringResource(R.string.push_health_connected),
                when (state.connected) { true -> yes; false -> no; null -> unknown }
            )
            HealthRow(stringResource(R.string.registration_id), state.registrationId.ifBlank { unavailable })
            HealthRow(stringResource(R.string.push_health_unread_badge), state.unreadCount.toString())
            HealthRow(stringResource(R.string.push_health_last_event), state.lastEvent.ifBlank { unknown })
            HealthRow(
                stringResource(R.string.push_health_last_event_time),
                state.lastEventAtMs?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: unknown
            )
            Text(
                stringResource(R.string.push_health_vendor_status),
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
            )
            state.vendorStatuses.forEach { HealthRow(it.label, if (it.configuredHint) yes else no) }
            Button(
                onClick = { JPushHealthMonitor.refresh(context) },
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp)
            ) {
                Text(stringResource(R.string.push_health_refresh))
            }
        }
    }
}

@Composable
private fun HealthRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, fontSize = 14.sp, color = Color(0xFF666666), modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, color = Color(0xFF121212))
    }
}
