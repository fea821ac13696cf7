package com.talvirix.keyboard.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R

/**
 * KatipToast - 可插拔的 Toast 提示组件
 *
 * 用法：
 * ```kotlin
 * KatipToast.showShort(context, "消息内容")
 * KatipToast.showLong(context, "长消息内容")
 * KatipToast.showShort(context, R.string.message_resource)
 * ```
 */
object KatipToast {

    /** ukijekran 字体缓存 */
    private var ukijekranTypeface: Typeface? = null

    /**
     * Loaded once and cached. A missing font falls back to Typeface.DEFAULT, which is cached too,
     * so the lookup is never retried.
     */
    private fun getTypeface(context: Context): Typeface {
        return ukijekranTypeface ?: run {
            (ResourcesCompat.getFont(context, R.font.ukijekran) ?: Typeface.DEFAULT)
                .also { ukijekranTypeface = it }
        }
    }

    /**
     * 显示短时间 Toast
     *
     * @param context 上下文
     * @param message 消息内容
     */
    fun showShort(context: Context, message: String) {
        show(context, message, Toast.LENGTH_SHORT)
    }

    /**
     * 显示长时间 Toast
     *
     * @param context 上下文
     * @param message 消息内容
     */
    fun showLong(context: Context, message: String) {
        show(context, message, Toast.LENGTH_LONG)
    }

    /**
     * 显示短时间 Toast（使用字符串资源）
     *
     * @param context 上下文
     * @param resId 字符串资源 ID
     */
    fun showShort(context: Context, @StringRes resId: Int) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT)
    }

    /**
     * 显示长时间 Toast（使用字符串资源）
     *
     * @param context 上下文
     * @param resId 字符串资源 ID
     */
    fun showLong(context: Context, @StringRes resId: Int) {
        show(context, context.getString(resId), Toast.LENGTH_LONG)
    }

    /**
     * 显示短时间 Toast（使用字符串格式化）
     *
     * @param context 上下文
     * @param resId 字符串资源 ID
     * @param args 格式化参数
     */
    fun showShort(context: Context, @StringRes resId: Int, vararg args: Any?) {
        // Only a short variant accepts format arguments. They fill the placeholders of the string
        // resource.
        show(context, context.getString(resId, *args), Toast.LENGTH_SHORT)
    }

    private fun show(context: Context, message: String, duration: Int) {
        // The empty text is never shown because the default view is replaced by the custom layout
        // below.
        val toast = Toast.makeText(context, "", duration)

        // 创建 ukijekran 字体的 TextView
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // These values are raw pixels, not dp, so the on-screen padding shrinks on denser
            // screens.
            setPadding(48, 28, 48, 28)
            setBackgroundResource(android.R.drawable.toast_frame)
        }

        val textView = TextView(context).apply {
            text = message
            typeface = getTypeface(context)
            textSize = 14f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            // Messages longer than three lines are cut off.
            maxLines = 3
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        layout.addView(textView)
        toast.view = layout

        // 设置位置在中间偏下
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 200)

        toast.show()
    }
}
