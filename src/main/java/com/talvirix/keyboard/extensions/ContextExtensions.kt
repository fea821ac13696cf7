package com.talvirix.keyboard.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the context chain to find the hosting [Activity].
 */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
