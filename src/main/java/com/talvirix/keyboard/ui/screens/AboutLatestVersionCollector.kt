/*
 * Flow collector that shows a short "already the latest version" toast each time a Unit is
 * emitted, ignoring the value itself.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ui.components.KatipToast
import kotlinx.coroutines.flow.FlowCollector

internal class AboutLatestVersionCollector(
    private val context: Context,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        KatipToast.showShort(context, R.string.toast_already_latest_version)
    }
}
