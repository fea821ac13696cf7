/*
 * Holds one shared instance of each keyboard service and repository for the whole process, all
 * built on the single Retrofit ApiService. Most are lazy properties created on first access. The
 * database, sensitive words, cloud user word, cloud hot word, handwriting and audio record
 * services are instead kept in fields that their init or get functions fill. The repository
 * properties read database, so initDatabase must run before any of them is first touched. It also
 * caches the promotion list in memory for ten minutes per language.
 */
package com.talvirix.keyboard.service

import android.content.Context

import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.data.database.AppDatabase
import com.talvirix.keyboard.data.repository.ClipboardRepository
import com.talvirix.keyboard.data.repository.EmojiRepository
import com.talvirix.keyboard.data.repository.UserPhraseRepository
import com.talvirix.keyboard.ime.engine.MLKitHandwritingRecognizer
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.client.ApiClient
import com.talvirix.keyboard.network.model.AppPromotion
import com.talvirix.keyboard.viewmodel.UserViewModel

/**
 * 服务定位器
 * 提供全局单例的服务实例，避免重复创建和管理服务实例
 */
object ServiceLocator {
    /**
     * Filled only by initCloudUserWordService; getCloudUserWordService throws while it is null.
     */
    private var _cloudUserWordService: CloudUserWordService? = null

    /**
     * Filled only by initCloudHotWordService; the cloudHotWordService getter throws while it is
     * null.
     */
    private var _cloudHotWordService: CloudHotWordService? = null

    /**
     * Created on the first getHandwritingRecognizer call.
     */
    private var _handwritingRecognizer: MLKitHandwritingRecognizer? = null

    /**
     * Set by initDatabase; the database getter throws while it is null.
     */
    private var _database: AppDatabase? = null

    /**
     * 全局API服务
     */
    val apiService: ApiService by lazy {
        // Built on first access, and every service below receives this same instance.
        ApiClient.retrofit.create(ApiService::class.java)
    }

    /**
     * 初始化数据库
     */
    fun initDatabase(context: Context) {
        // Later calls keep the first instance, and their context is not used.
        if (_database == null) {
            _database = AppDatabase.getInstance(context)
        }
    }

    /**
     * 获取数据库实例
     */
    val database: AppDatabase
        get() = _database ?: throw IllegalStateException("Database not initialized. Call initDatabase() first.")

    /**
     * 最近表情Repository
     */
    val emojiRepository: EmojiRepository by lazy {
        // Reads database on first access; if that throws, lazy stores nothing and tries again on
        // the next access.
        EmojiRepository(database.recentEmojiDao())
    }

    /**
     * 常用词服务
     */
    val commonWordService: CommonWordService by lazy {
        CommonWordService(apiService)
    }

    val clipboardRepository: ClipboardRepository by lazy {
        ClipboardRepository(database.clipboardDao())
    }

    val exampleService: ExampleService by lazy {
        ExampleService(apiService)
    }

    /**
     * 认证服务单例
     */
    val authService: AuthService by lazy {
        AuthService(apiService)
    }

    /**
     * 翻译服务单例
     */
    val translationService: TranslationService by lazy {
        TranslationService(apiService)
    }

    /**
     * 敏感词服务单例
     */
    private var _sensitiveWordsService: SensitiveWordsService? = null
    /**
     * Unlike the cloud user word service, this getter creates the service on demand instead of
     * throwing.
     */
    fun getSensitiveWordsService(context: Context): SensitiveWordsService {
        return _sensitiveWordsService ?: initSensitiveWordsService(context)
    }

    fun initSensitiveWordsService(context: Context): SensitiveWordsService {
        // An existing instance is returned as is; a new one gets the application context, not the
        // passed one.
        return _sensitiveWordsService ?: run {
            val service = SensitiveWordsService(apiService, context.applicationContext)
            _sensitiveWordsService = service
            service
        }
    }

    /**
     * 手写识别服务单例（Google ML Kit）
     */
    fun getHandwritingRecognizer(): MLKitHandwritingRecognizer {
        // Created once; the !! below holds because the field was just set.
        if (_handwritingRecognizer == null) {
            _handwritingRecognizer = MLKitHandwritingRecognizer()
        }
        return _handwritingRecognizer!!
    }

    val ttsService: TTSService by lazy {
        TTSService(apiService)
    }

    /**
     * 记录用户输入
     */
    val userInputRecordService: UserInputRecordService by lazy {
        UserInputRecordService(apiService, KatipApplication.application)
    }

    /**
     * 用户短语 Repository
     */
    val userPhraseRepository: UserPhraseRepository by lazy {
        UserPhraseRepository(database.userPhraseDao())
    }

    /**
     * 用户词库云服务（需要 Context 时调用 init）
     */
    fun getCloudUserWordService(context: Context): CloudUserWordService {
        // The context argument is not used here; this only throws until initCloudUserWordService
        // has run.
        return _cloudUserWordService ?: throw IllegalStateException("CloudUserWordService not initialized. Call initCloudUserWordService(context) first.")
    }

    fun initCloudUserWordService(context: Context) {
        // Later calls keep the first instance.
        if (_cloudUserWordService == null) {
            _cloudUserWordService = CloudUserWordService(apiService, context.applicationContext)
        }
    }

    /**
     * 热词词库云服务
     */
    val cloudHotWordService: CloudHotWordService
        get() = _cloudHotWordService ?: throw IllegalStateException("CloudHotWordService not initialized. Call initCloudHotWordService() first.")

    fun initCloudHotWordService() {
        // Later calls keep the first instance.
        if (_cloudHotWordService == null) {
            _cloudHotWordService = CloudHotWordService(apiService)
        }
    }

    /**
     * 首页服务
     */
    val homeService: HomeService by lazy {
        HomeService(apiService)
    }

    /**
     * Splash 服务
     */
    val splashService: SplashService by lazy {
        SplashService(apiService)
    }

    /**
     * 应用更新服务
     */
    val appUpdateService: AppUpdateService by lazy {
        AppUpdateService(apiService)
    }

    /**
     * APK 下载管理器
     */
    val apkDownloadManager: ApkDownloadManager by lazy {
        ApkDownloadManager()
    }

    /**
     * 临时改变的OCR识别语言（不存储）
     */
    var tempOcrLanguage: String = "zh"

    /**
     * 录音记录服务
     */
    lateinit var audioRecordService: AudioRecordService
    fun initAudioRecordService(context: Context) {
        // Only the first call creates the service; reading audioRecordService before that throws
        // UninitializedPropertyAccessException.
        if (!::audioRecordService.isInitialized) {
            audioRecordService = AudioRecordService(context)
        }
    }

    /**
     * User ViewModel
     */
    val userViewModel: UserViewModel by lazy {
        UserViewModel()
    }

    // ==================== 键盘促销数据内存缓存（10分钟有效） ====================
    private const val PROMOTION_CACHE_TTL = 10 * 60 * 1000L // 10分钟
    /**
     * List, fetch time and language of the last successful fetch, read together by
     * getPromotionList.
     */
    private var _promotionCache: List<AppPromotion>? = null
    private var _promotionCacheTime = 0L
    private var _promotionCacheLang: String? = null

    /**
     * 获取键盘促销列表（带10分钟内存缓存）
     */
    suspend fun getPromotionList(lang: String): List<AppPromotion> {
        val now = System.currentTimeMillis()
        val cached = _promotionCache
        // A hit needs the same language and an age under 600000 ms. For example, a list fetched at
        // t=0 for "zh" is reused at 9 minutes, but a call at 10 minutes or for another language
        // goes to the network.
        if (cached != null && lang == _promotionCacheLang && (now - _promotionCacheTime) < PROMOTION_CACHE_TTL) {
            return cached
        }
        // Exceptions from the call are not caught here and reach the caller.
        val response = apiService.getAppPromotionList(lang)
        // A failed or empty response leaves all three cache fields unchanged.
        if (response.success && response.data != null) {
            _promotionCache = response.data
            _promotionCacheTime = now
            _promotionCacheLang = lang
        }
        // After a failed fetch, the earlier list is returned as it stands, or an empty list if
        // there was none.
        return _promotionCache ?: emptyList()
    }
}
