/*
 * Application entry point that wraps contexts and resources in the language from LanguageManager.
 * It exposes the process-wide instance, a lazily built database and emoji repository, and the
 * shared Coil image loader. onCreate does setup that runs on every launch. Analytics, push and the
 * sensitive-word prefetch start only after the agreement is accepted, either at launch or through
 * a later call to initializeAfterPrivacyConsent.
 */
package com.talvirix.keyboard

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.talvirix.keyboard.data.database.AppDatabase
import com.talvirix.keyboard.data.repository.EmojiRepository
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.push.JPushInitializer
import com.talvirix.keyboard.push.PushUnreadBadgeManager
import com.talvirix.keyboard.service.ServiceLocator
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KatipApplication : Application(), ImageLoaderFactory {

    @Volatile
    private var sensitiveWordsPrefetchStarted = false

    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Assigned first thing in onCreate; reading application before that throws.
        private lateinit var instance: KatipApplication
        private var isUmengInitialized = false

        val application: KatipApplication
            get() = instance
    }

    val database: AppDatabase by lazy {
        AppDatabase.getInstance(this)
    }

    val emojiRepository: EmojiRepository by lazy {
        // First access also opens the database through the lazy property above.
        EmojiRepository(database.recentEmojiDao())
    }

    override fun attachBaseContext(base: Context) {
        val languageManager = LanguageManager.getInstance(base)
        // The wrapped context must reach super, so every resource lookup through this Application
        // sees the chosen language.
        val wrappedContext = languageManager.applyLanguage(base)
        super.attachBaseContext(wrappedContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs after super so the chosen language is reapplied over the configuration the system
        // just delivered.
        LanguageManager.getInstance(this).applyLanguageToResources(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        JPushInitializer.syncPrivacyConsentState(this)

        LanguageManager.getInstance(this)

        ServiceLocator.initDatabase(this)

        PushUnreadBadgeManager.initialize(this)

        // Without agreement, nothing below runs until initializeAfterPrivacyConsent is called.
        if (AgreementPreference.hasAgreed(this)) {
            initializeAfterPrivacyConsent()
        }
    }

    fun initUmeng() {
        // Kept in the companion object, so repeat calls in the same process return early.
        if (isUmengInitialized) return
        isUmengInitialized = true
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "default",
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    fun initJPush() {
        JPushInitializer.syncPushServiceState(this)
    }

    fun initSdkAfterConsent() {
        initUmeng()
        initJPush()
    }

    fun initializeAfterPrivacyConsent() {
        initSdkAfterConsent()
        prefetchSensitiveWords()
    }

    private fun prefetchSensitiveWords() {
        // Check-and-set under the lock lets only the first caller launch the prefetch; the flag is
        // never cleared.
        synchronized(this) {
            if (sensitiveWordsPrefetchStarted) {
                return
            }
            sensitiveWordsPrefetchStarted = true
        }
        // SupervisorJob keeps a failed prefetch from cancelling the scope; the work runs on the IO
        // dispatcher.
        applicationScope.launch {
            ServiceLocator.initSensitiveWordsService(this@KatipApplication).prefetch()
        }
    }

    override fun newImageLoader(): ImageLoader {
        // The memory cache may use 25% of available memory, the disk cache is capped at 50 MiB in
        // cacheDir/image_cache, and the second crossfade call sets a 300 ms fade.
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(50L * 1024 * 1024)
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .crossfade(300)
            .build()
    }
}
