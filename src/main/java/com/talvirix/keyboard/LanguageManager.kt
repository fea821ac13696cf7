/*
 * Keeps the chosen UI language, Chinese or Uyghur, in its own preferences file and tells
 * in-process listeners when it changes. The switch methods and updateLanguage save the code before
 * notifying, so a listener that calls getCurrentLanguage sees the new value. Callers turn the
 * stored code into a Locale and apply it to a Context, either as a new configuration context or by
 * updating existing Resources. Both paths build the same fixed-scale configuration. One instance
 * exists per process.
 */
package com.talvirix.keyboard

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import android.util.DisplayMetrics
import java.util.Locale

/**
 * 语言管理类 - 单例模式
 * 负责应用的语言切换和持久化存储（仅汉语和维吾尔语）
 */
class LanguageManager private constructor(private val context: Context) {
    
    // 语言常量 - 仅支持汉语和维吾尔语
    companion object {
        private const val PREFS_NAME = "language_prefs"
        private const val KEY_LANGUAGE = "language"
        
        // 支持的语言常量
        const val LANGUAGE_CHINESE = "zh"      // 汉语
        const val LANGUAGE_UYGHUR = "ug"       // 维吾尔语
        
        @Volatile
        private var instance: LanguageManager? = null
        
        /**
         * Prefers the application context when there is one, so the singleton holds a
         * process-lived context; only the first call's context is used.
         */
        fun getInstance(context: Context): LanguageManager {
            var appContext = context
            if (context.applicationContext != null) {
                appContext = context.applicationContext
            }
            
            return instance ?: synchronized(this) {
                instance ?: LanguageManager(appContext).also { instance = it }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Listeners are held strongly in a set, so adding the same listener twice registers it once,
     * and each one stays referenced until it is removed.
     */
    private val listeners = mutableSetOf<OnLanguageChangeListener>()
    
    /** 语言变化监听器接口 */
    interface OnLanguageChangeListener {
        fun onLanguageChanged(newLanguage: String, isUyghur: Boolean)
    }
    
    /** 获取当前语言 */
    fun getCurrentLanguage(): String {
        // A missing key reads as Chinese. Any other stored string is returned unchanged, e.g. a
        // code saved through updateLanguage.
        return prefs.getString(KEY_LANGUAGE, LANGUAGE_CHINESE) ?: LANGUAGE_CHINESE
    }
    
    /** 检查是否为维吾尔语 */
    fun isUyghur(): Boolean {
        return getCurrentLanguage() == LANGUAGE_UYGHUR
    }
    
    /** 属性写法，与 isUyghur() 同义（两种写法的调用方都有） */
    val isUyghur: Boolean
        /**
         * The JvmName keeps this getter from clashing on the JVM with the isUyghur() function,
         * which has the same signature.
         */
        @JvmName("isUyghurProperty") get() = isUyghur()

    /** 检查是否为右对齐语言（仅维吾尔语） */
    fun isRTL(): Boolean {
        return isUyghur()
    }
    
    /** 切换到汉语 */
    fun switchToChinese() {
        // Saves and notifies even when Chinese is already current, unlike updateLanguage.
        saveLanguage(LANGUAGE_CHINESE)
        notifyLanguageChanged(LANGUAGE_CHINESE, false)
    }
    
    /** 切换到维吾尔语 */
    fun switchToUyghur() {
        saveLanguage(LANGUAGE_UYGHUR)
        notifyLanguageChanged(LANGUAGE_UYGHUR, true)
    }
    
    /** 切换语言（汉语和维吾尔语之间切换） */
    fun toggleLanguage() {
        // Any language other than Uyghur, including an unknown stored code, toggles to Uyghur.
        if (isUyghur()) {
            switchToChinese()
        } else {
            switchToUyghur()
        }
    }
    
    /** 添加语言变化监听器 */
    fun addOnLanguageChangeListener(listener: OnLanguageChangeListener) {
        listeners.add(listener)
    }
    
    /** 移除语言变化监听器 */
    fun removeOnLanguageChangeListener(listener: OnLanguageChangeListener) {
        listeners.remove(listener)
    }
    
    /** 保存语言设置 */
    private fun saveLanguage(language: String) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
    }
    
    /** 通知语言变化 */
    private fun notifyLanguageChanged(newLanguage: String, isUyghur: Boolean) {
        // Listeners run synchronously on the caller's thread, in the set's iteration order.
        listeners.forEach { listener ->
            listener.onLanguageChanged(newLanguage, isUyghur)
        }
    }
    
    /** 获取当前语言的Locale */
    fun getCurrentLocale(): Locale {
        // Unknown codes map to the Chinese locale, so only these two locales are ever produced.
        return when (getCurrentLanguage()) {
            LANGUAGE_UYGHUR -> Locale("ug")
            LANGUAGE_CHINESE -> Locale("zh")
            else -> Locale("zh")
        }
    }
    
    /**
     * 应用当前语言设置到Context（返回新的Context）。
     */
    fun applyLanguage(context: Context): Context {
        // The passed context keeps its old configuration; only the returned context uses the
        // chosen locale.
        return context.createConfigurationContext(createFixedLanguageConfiguration(context))
    }

    /**
     * 应用语言设置到资源（直接更新现有context）
     */
    fun applyLanguageToResources(context: Context) {
        val configuration = createFixedLanguageConfiguration(context)
        // Changes the given context's Resources in place, so objects already using those Resources
        // see the new locale without a new context.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    private fun createFixedLanguageConfiguration(context: Context): Configuration {
        val locale = getCurrentLocale()
        val configuration = AppScaleConfiguration.fixedConfiguration(
            context.resources.configuration,
            DisplayMetrics.DENSITY_DEVICE_STABLE
        )
        // The locale is set after the fixed configuration is built, so it overrides the locale
        // copied from the base configuration.
        configuration.setLocale(locale)
        // A one-item LocaleList replaces the whole list, so no fallback locales from the base
        // configuration remain.
        configuration.setLocales(LocaleList(locale))
        return configuration
    }
    
    /**
     * 更新语言设置（便捷方法）
     */
    fun updateLanguage(language: String) {
        // Only a real change is saved and announced, and the Uyghur flag passed to listeners is
        // derived from the code.
        if (language != getCurrentLanguage()) {
            saveLanguage(language)
            notifyLanguageChanged(language, language == LANGUAGE_UYGHUR)
        }
    }
}
