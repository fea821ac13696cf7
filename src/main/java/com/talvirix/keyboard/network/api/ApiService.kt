package com.talvirix.keyboard.network.api

import com.talvirix.keyboard.network.model.AppPromotion
import com.talvirix.keyboard.network.model.AppUpdateInfo
import com.talvirix.keyboard.network.model.AsrTextResponse
import com.talvirix.keyboard.network.model.BaseResponse
import com.talvirix.keyboard.network.model.CommonWordPhrase
import com.talvirix.keyboard.network.model.CommonWordPhraseListData
import com.talvirix.keyboard.network.model.CommonWordPhraseRequest
import com.talvirix.keyboard.network.model.ExampleData
import com.talvirix.keyboard.network.model.FileUploadResponse
import com.talvirix.keyboard.network.model.HomeAd
import com.talvirix.keyboard.network.model.ImeHotWordListByKeywordData
import com.talvirix.keyboard.network.model.InviteInfo
import com.talvirix.keyboard.network.model.ReferralListData
import com.talvirix.keyboard.network.model.SensitiveWordsResponse
import com.talvirix.keyboard.network.model.SplashImage
import com.talvirix.keyboard.network.model.SystemConfigData
import com.talvirix.keyboard.network.model.TTSGetAudioWav
import com.talvirix.keyboard.network.model.TranslationList
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.network.model.UserWordListByKeywordData
import com.talvirix.keyboard.network.request.AccountCancelRequest
import com.talvirix.keyboard.network.request.AsrTextRequest
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.LoginResponseData
import com.talvirix.keyboard.network.request.SendCodeRequest
import com.talvirix.keyboard.network.request.TTSGetAudioWavRequest
import com.talvirix.keyboard.network.request.TranslationAsrCreateRequest
import com.talvirix.keyboard.network.request.TranslationCreateRequest
import com.talvirix.keyboard.network.request.TranslationDeleteRequest
import com.talvirix.keyboard.network.request.TranslationFavoritedRequest
import com.talvirix.keyboard.network.request.TranslationOcrCreateRequest
import com.talvirix.keyboard.network.request.UpdateProfileRequest
import com.talvirix.keyboard.network.request.UserInputRecordRequest
import com.talvirix.keyboard.network.request.WechatBindByCodeRequest
import com.talvirix.keyboard.network.request.WechatLoginByCodeRequest
import com.talvirix.keyboard.network.request.WechatLoginByCodeResponseData
import com.talvirix.keyboard.network.request.WechatLoginRequest
import com.talvirix.keyboard.network.request.WxLoginRequest
import kotlinx.serialization.json.JsonElement
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 后端接口。路径都是相对路径，拼在 ApiClient 的 BASE_URL（以 / 结尾）后面。
 * 只关心 message 的接口，data 用 JsonElement 接收，服务端返回什么都能解码。
 */
interface ApiService {

    // ==================== 账号 ====================

    @POST("auth/send-code")
    suspend fun sendVerificationCode(@Body body: SendCodeRequest): BaseResponse<JsonElement>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): BaseResponse<LoginResponseData>

    @POST("auth/wechat-login-by-code")
    suspend fun wechatLoginByCode(@Body body: WechatLoginByCodeRequest): BaseResponse<WechatLoginByCodeResponseData>

    @POST("auth/wx-login")
    suspend fun wxLogin(@Body body: WechatLoginRequest): BaseResponse<LoginResponseData>

    @POST("auth/ali-phone-login")
    suspend fun aliPhoneLogin(@Body body: WxLoginRequest): BaseResponse<LoginResponseData>

    @POST("auth/wechat-bind-by-code")
    suspend fun wechatBindByCode(@Body body: WechatBindByCodeRequest): BaseResponse<LoginResponseData>

    /** registrationId 是极光推送的注册 ID，服务端用来给这个设备推送 */
    @GET("user/info")
    suspend fun getUserInfo(@Query("registrationId") registrationId: String): BaseResponse<LoginResponseData>

    @POST("user/bind-phone")
    suspend fun bindingPhoneNumber(@Body body: LoginRequest): BaseResponse<LoginResponseData>

    @POST("user/cancel")
    suspend fun cancelAccount(@Body body: AccountCancelRequest): BaseResponse<JsonElement>

    @POST("user/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): BaseResponse<LoginResponseData>

    /** 上传文件，表单字段名为 file */
    @Multipart
    @POST("upload")
    suspend fun uploadFile(@Part file: MultipartBody.Part): BaseResponse<FileUploadResponse>

    // ==================== 邀请 ====================

    @GET("invite/info")
    suspend fun getInviteInfo(): BaseResponse<InviteInfo>

    /** body: {"inviteCode": "..."} */
    @POST("invite/bind")
    suspend fun bindReferrer(@Body body: Map<String, String>): BaseResponse<JsonElement>

    @GET("invite/referrals")
    suspend fun getMyReferrals(@Query("page") page: Int, @Query("pageSize") pageSize: Int): BaseResponse<ReferralListData>

    // ==================== 配置 / 启动 / 更新 ====================

    @GET("system/config")
    suspend fun getSystemConfig(): BaseResponse<SystemConfigData>

    @GET("splash")
    suspend fun getSplashImage(): BaseResponse<SplashImage>

    @GET("app/update")
    suspend fun checkAppUpdate(
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): BaseResponse<AppUpdateInfo>

    @GET("home/ads")
    suspend fun getHomeAdsList(): BaseResponse<List<HomeAd>>

    @GET("app/promotions")
    suspend fun getAppPromotionList(@Query("lang") lang: String): BaseResponse<List<AppPromotion>>

    @GET("example")
    suspend fun getExampleData(): BaseResponse<ExampleData>

    // ==================== 语音 / 敏感词 ====================

    @POST("tts")
    suspend fun ttsGetAudioWav(@Body body: TTSGetAudioWavRequest): BaseResponse<TTSGetAudioWav>

    /** payload 的编码见 SensitiveWordsCrypto */
    @GET("sensitive-words")
    suspend fun getSensitiveWords(): BaseResponse<SensitiveWordsResponse>

    @POST("asr")
    suspend fun asrToText(@Body body: AsrTextRequest): BaseResponse<AsrTextResponse>

    // ==================== 键盘词库 ====================

    @GET("ime/hot-words")
    suspend fun getImeHotWordListByKeyword(
        @Query("keyword") keyword: String,
        @Query("languageCode") languageCode: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): BaseResponse<ImeHotWordListByKeywordData>

    @GET("user-words/by-keyword")
    suspend fun getUserWordListByKeyword(
        @Query("keyword") keyword: String,
        @Query("current") current: Int,
        @Query("size") size: Int,
    ): BaseResponse<UserWordListByKeywordData>

    @POST("ime/input-records")
    suspend fun recordUserInput(@Body body: UserInputRecordRequest): BaseResponse<JsonElement>

    // ==================== 常用语（页码从 0 开始） ====================

    @GET("user-words")
    suspend fun getUserWordList(@Query("page") page: Int, @Query("size") size: Int): BaseResponse<CommonWordPhraseListData>

    @GET("user-words/{id}")
    suspend fun getUserWordById(@Path("id") id: Int): BaseResponse<CommonWordPhrase>

    @POST("user-words")
    suspend fun createUserWord(@Body body: CommonWordPhraseRequest): BaseResponse<CommonWordPhrase>

    /** body 里带 id */
    @POST("user-words/update")
    suspend fun updateUserWord(@Body body: CommonWordPhraseRequest): BaseResponse<CommonWordPhrase>

    @DELETE("user-words/{id}")
    suspend fun deleteUserWord(@Path("id") id: Int): BaseResponse<JsonElement>

    // ==================== 翻译（页码从 1 开始） ====================

    @POST("translation/create")
    suspend fun translationCreate(@Body body: TranslationCreateRequest): BaseResponse<TranslationRecord>

    @POST("translation/asr-create")
    suspend fun translationAsrCreate(@Body body: TranslationAsrCreateRequest): BaseResponse<TranslationRecord>

    /** path 是上传接口返回的 path */
    @POST("translation/ocr-create")
    suspend fun translationOcrCreate(@Body body: TranslationOcrCreateRequest): BaseResponse<TranslationRecord>

    @GET("translation/list")
    suspend fun getTranslationList(@Query("page") page: Int, @Query("pageSize") pageSize: Int): BaseResponse<TranslationList>

    @GET("translation/favorites")
    suspend fun getFavoritedTranslationList(@Query("page") page: Int, @Query("pageSize") pageSize: Int): BaseResponse<TranslationList>

    @POST("translation/delete")
    suspend fun translationDelete(@Body body: TranslationDeleteRequest): BaseResponse<JsonElement>

    /** 切换收藏，返回更新后的记录（isFavorited 2 = 已收藏） */
    @POST("translation/favorite")
    suspend fun translationFavorited(@Body body: TranslationFavoritedRequest): BaseResponse<TranslationRecord>

    @POST("translation/clear")
    suspend fun clearTranslationHistory(): BaseResponse<JsonElement>
}
