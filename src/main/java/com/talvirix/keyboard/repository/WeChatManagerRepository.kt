/*
 * Connects the app to the WeChat Open SDK for login, sharing, mini-program launch and
 * customer-service chat, turning each callback-based request into a suspending call. Each
 * suspending operation keeps its continuation in a field for that request type and sends the
 * request. It then waits until one of three things happens: handleWeChatResponse routes the
 * matching SDK response back, a 60-second timer fires, or the caller cancels. Before a new request
 * takes the slot, any still-open older request of the same type is resumed with a failure, so at
 * most one waiter per type is stored. Every entry point first goes through getApi, which turns
 * consent, installation and registration problems into an IllegalStateException whose message
 * becomes the failure text.
 */
package com.talvirix.keyboard.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import com.talvirix.keyboard.R
import com.talvirix.keyboard.preference.AgreementPreference
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object WeChatManagerRepository {

    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * Holds the SDK handle between calls; getApi asks it for an API, passing the consent flag and
     * a factory to use when one must be built.
     */
    private val sdkAccess = WeChatSdkAccess()

    /**
     * Pending mini-program launch waiting for a WXLaunchMiniProgram.Resp; null when nothing is
     * waiting.
     */
    private var launchMiniProgramContinuation: CancellableContinuation<WeChatLaunchMiniProgramResult>? =
        null

    /**
     * Private marker type, so getApi can tell a missing WeChat app apart from other failures and
     * pick the matching message.
     */
    private class WeChatNotInstalledException : IllegalStateException()

    /**
     * Yields the API only if WeChat is installed. Any failure becomes an IllegalStateException
     * with a localized message chosen by the cause type, and the original exception is kept as its
     * cause.
     */
    private fun getApi(context: Context): Result<IWXAPI> = runCatching {
        sdkAccess.getOrInitialize(AgreementPreference.hasAgreed(context)) {
            createWxApi(context)
        }.also { api ->
            if (!api.isWXAppInstalled) throw WeChatNotInstalledException()
        }
    }.recoverCatching { exception ->
        throw IllegalStateException(
            context.getString(
                when (exception) {
                    is WeChatPrivacyConsentRequiredException -> R.string.wechat_privacy_consent_required
                    is WeChatNotInstalledException -> R.string.wechat_not_installed
                    else -> R.string.wechat_sdk_initialization_failed
                },
            ),
            exception,
        )
    }

    /**
     * Builds and registers a new API on the application context, so no Activity context is held by
     * the SDK.
     */
    private fun createWxApi(context: Context): IWXAPI {
        val appContext = context.applicationContext
        val api =
            WXAPIFactory.createWXAPI(appContext, APP_ID, true)
                ?: error("WeChat API creation failed")
        try {
            // On a false result the install check runs, so a missing app reports as not-installed
            // rather than as a generic registration error.
            if (api.registerApp(APP_ID)) return api

            if (!api.isWXAppInstalled) {
                throw WeChatNotInstalledException()
            }
            error("WeChat registration failed")
        } catch (exception: Exception) {
            // Any failure after creation detaches the API before rethrowing, so a half-set-up
            // instance is not left attached.
            api.detach()
            throw exception
        }
    }

    /**
     * Returns false when the intent is null, when no API can be obtained, or when the SDK throws
     * while parsing; otherwise it returns the SDK's own result.
     */
    fun handleIntent(
        context: Context,
        intent: Intent?,
        handler: IWXAPIEventHandler,
    ): Boolean {
        if (intent == null) return false
        val api = getApi(context).getOrNull() ?: return false
        return runCatching { api.handleIntent(intent, handler) }.getOrDefault(false)
    }


    /**
     * Pending login waiting for a SendAuth.Resp; cleared by the response handler, by cancellation,
     * by the timeout, or by a failed send.
     */
    private var loginContinuation: CancellableContinuation<WeChatLoginResult>? = null

    /**
     * Launches WeChat for authorization and suspends until the callback arrives or 60 seconds pass.
     */
    @SuppressLint("ResourceType")
    suspend fun login(context: Context): WeChatLoginResult {
        // The API lookup runs inside the suspension, so a lookup failure resumes the caller with a
        // login failure instead of throwing.
        return suspendCancellableCoroutine { continuation ->
            getApi(context).fold(
                onSuccess = { api ->
                    loginContinuation
                        ?.takeIf { !it.isCompleted }
                        ?.resume(WeChatLoginFailure("上一次登录已超时或取消"))
                    loginContinuation = continuation

                    val req = SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        // A random UUID with its four dashes removed, giving 32 hex characters.
                        state = UUID.randomUUID().toString().replace("-", "")
                    }

                    if (!api.sendReq(req)) {
                        // The slot is filled before sendReq so that a fast response can find it,
                        // and is emptied again here because no response will come.
                        loginContinuation = null
                        continuation.resume(WeChatLoginFailure("启动微信失败"))
                        return@fold
                    }

                    continuation.invokeOnCancellation {
                        // The identity check keeps a cancelled old call from clearing the slot
                        // after a newer login has already replaced it.
                        if (loginContinuation === continuation) loginContinuation = null
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        // The timer runs in GlobalScope, so it is not cancelled with the caller;
                        // the check below makes it a no-op once the login has been answered or
                        // replaced.
                        delay(60000)

                        // Both checks are needed. A newer login may already own the slot, or a
                        // response may have resumed this continuation, and resuming it twice would
                        // throw.
                        if (loginContinuation !== continuation || continuation.isCompleted) return@launch
                        loginContinuation = null

                        withContext(Dispatchers.Main) {
                            continuation.resume(WeChatLoginFailure("登录超时，请重试"))
                        }
                    }
                },
                onFailure = { exception ->
                    continuation.resume(WeChatLoginFailure(exception.message.orEmpty()))
                }
            )
        }
    }

    /**
     * Dispatches a WeChat SDK callback to the pending request of its type.
     */
    @SuppressLint("ResourceType")
    fun handleWeChatResponse(resp: BaseResp?) {
        // Every response, including null, is printed before dispatch.
        println("handleWeChatResponse--------")
        println(resp)
        println("handleWeChatResponse--------")
        // Routing is by the response's runtime class. Null and unrecognised types are only logged,
        // so no pending call is resumed for them.
        when (resp) {
            is SendAuth.Resp -> handleLoginResponse(resp)
            is SendMessageToWX.Resp -> handleShareResponse(resp)
            is WXLaunchMiniProgram.Resp -> handleLaunchMiniProgramResponse(resp)
            is WXOpenCustomerServiceChat.Resp -> handleOpenCustomerServiceResponse(resp)
            else -> Log.w("WeChat", "Unknown response type: ${resp?.javaClass}")
        }
    }


    @SuppressLint("ResourceType")
    private fun handleLoginResponse(resp: SendAuth.Resp) {
        // A response with no pending login is ignored. This covers duplicates and responses that
        // arrive after a timeout or cancellation.
        val continuation = loginContinuation ?: return
        // The slot is cleared before resuming, so the timeout and cancellation checks see it as
        // answered.
        loginContinuation = null
        val loginResult = when (resp.errCode) {
            // Only an OK result carries the authorization code. Cancel and denial get their own
            // messages, and any other code uses errStr, or a fixed text when errStr is null.
            BaseResp.ErrCode.ERR_OK -> WeChatLoginSuccess(resp.code)

            BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatLoginFailure("用户取消登录")
            BaseResp.ErrCode.ERR_AUTH_DENIED -> WeChatLoginFailure("用户拒绝授权")
            else -> WeChatLoginFailure("登录失败: ${resp.errStr ?: "未知错误"}")
        }
        continuation.resume(loginResult)
    }

    /**
     * Pending share waiting for a SendMessageToWX.Resp; same lifecycle as the login slot.
     */
    private var shareContinuation: CancellableContinuation<WeChatShareResult>? = null

    @SuppressLint("ResourceType")
    private fun handleShareResponse(resp: SendMessageToWX.Resp) {
        // A share response that arrives with nothing pending is dropped.
        val continuation = shareContinuation ?: return
        shareContinuation = null
        val shareResult = if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatShareSuccess
        } else {
            // With a null errStr the numeric code is embedded instead. For example, errCode -1
            // gives the failure prefix followed by the error-code text and -1.
            WeChatShareFailure("分享失败: ${resp.errStr ?: "错误码 ${resp.errCode}"}")
        }
        continuation.resume(shareResult)
    }

    @SuppressLint("ResourceType")
    suspend fun share(
        context: Context,
        content: WeChatShareContent,
        scene: WeChatShareScene = WeChatShareScene.SESSION,
    ): WeChatShareResult {
        // The cancellation handler is registered before the request is built, unlike the other
        // operations, which register it only after a successful send.
        return suspendCancellableCoroutine { continuation ->
            getApi(context).fold(
                onSuccess = { api ->
                    val appContext = context.applicationContext
                    continuation.invokeOnCancellation {
                        Log.e("WeChat", "Share coroutine cancelled")
                        if (shareContinuation === continuation) shareContinuation = null
                    }
                    shareContinuation
                        ?.takeIf { !it.isCompleted }
                        ?.resume(WeChatShareFailure("上一次分享已取消或超时"))
                    shareContinuation = null

                    val req = SendMessageToWX.Req().apply {
                        // Maps the app's scene enum onto the SDK constants for chat, timeline or
                        // favourites.
                        this.scene = when (scene) {
                            WeChatShareScene.SESSION -> SendMessageToWX.Req.WXSceneSession
                            WeChatShareScene.TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
                            WeChatShareScene.FAVORITE -> SendMessageToWX.Req.WXSceneFavorite
                        }
                        // The current time in milliseconds serves as the transaction tag.
                        transaction = System.currentTimeMillis().toString()
                    }

                    val message = WXMediaMessage()

                    when (content) {
                        is WeChatShareContent.Text -> {
                            val obj = WXTextObject().apply { text = content.text }
                            message.mediaObject = obj
                            // The description is cut to the first 1024 characters, so a
                            // 1500-character text keeps only its first 1024 in the preview.
                            message.description = content.text.take(1024)
                        }

                        is WeChatShareContent.Image -> {
                            // Image data and thumbData are filled here; with neither a bitmap nor
                            // a resource id they stay unset.
                            message.mediaObject = WXImageObject()
                            // A bitmap takes precedence over a resource id when both are set.
                            when {
                                content.bitmap != null -> {
                                    message.mediaObject = WXImageObject(content.bitmap)
                                    message.thumbData = content.bitmap.bmpToByteArray(false)
                                }

                                content.resourceId != null -> {
                                    val bitmap =
                                        BitmapFactory.decodeResource(appContext.resources,content.resourceId)
                                    message.mediaObject = WXImageObject(bitmap)
                                    message.thumbData = bitmap.bmpToByteArray(true)
                                }

                            }
                        }

                        is WeChatShareContent.WebPage -> {
                            val obj = WXWebpageObject().apply {
                                webpageUrl = content.url
                            }
                            message.mediaObject = obj
                            // The title is capped at 512 characters and the description at 1024,
                            // with a null description sent as empty text.
                            message.title = content.title.take(512)
                            message.description = (content.description ?: "").take(1024)
                            // Without a thumbnail bitmap, the bundled R.drawable.img resource is
                            // decoded and used instead.
                            message.thumbData = content.thumbBitmap?.bmpToByteArray(false)
                                ?: BitmapFactory.decodeResource(appContext.resources,R.drawable.img).bmpToByteArray(true)
                        }
                    }

                    req.message = message
                    shareContinuation = continuation

                    if (!api.sendReq(req)) {
                        shareContinuation = null
                        continuation.resume(WeChatShareFailure("分享请求发送失败"))
                        return@fold
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        delay(60000)
                        // The timeout resumes only if this share still owns the slot and has not
                        // been answered or cancelled.
                        if (shareContinuation === continuation && !continuation.isCompleted) {
                            shareContinuation = null
                            withContext(Dispatchers.Main) {
                                continuation.resume(WeChatShareFailure("分享超时，请重试"))
                            }
                        }
                    }
                },
                onFailure = { exception ->
                    continuation.resume(WeChatShareFailure(exception.message.orEmpty()))
                }
            )
        }
    }

    @SuppressLint("ResourceType")
    suspend fun launchMiniProgram(
        context: Context,
        userName: String,
        path: String? = null,
        miniProgramType: MiniProgramType = MiniProgramType.RELEASE,
    ): WeChatLaunchMiniProgramResult {
        // Uses the same pending-slot, failed-send and 60-second-timeout handling as login, keyed
        // on launchMiniProgramContinuation.
        return suspendCancellableCoroutine { continuation ->
            getApi(context).fold(
                onSuccess = { api ->
                    launchMiniProgramContinuation?.let { previous ->
                        if (!previous.isCompleted) {
                            // A replaced, still-open launch is resumed with an empty failure
                            // message.
                            previous.resume(WeChatLaunchMiniProgramFailure(""))
                        }
                    }
                    launchMiniProgramContinuation = continuation
                    val request = miniProgramRequest(userName, path, miniProgramType)
                    if (!api.sendReq(request)) {
                        launchMiniProgramContinuation = null
                        continuation.resume(WeChatLaunchMiniProgramFailure("启动微信失败"))
                        return@fold
                    }
                    continuation.invokeOnCancellation {
                        if (launchMiniProgramContinuation === continuation) {
                            launchMiniProgramContinuation = null
                        }
                    }
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(60000)
                        // Identity plus completion check, as in login, so the timer never resumes
                        // a continuation twice.
                        if (launchMiniProgramContinuation === continuation && !continuation.isCompleted) {
                            launchMiniProgramContinuation = null
                            withContext(Dispatchers.Main) {
                                continuation.resume(WeChatLaunchMiniProgramFailure("拉起小程序超时"))
                            }
                        }
                    }
                },
                onFailure = {
                    continuation.resume(WeChatLaunchMiniProgramFailure(it.message.orEmpty()))
                },
            )
        }
    }

    /**
     * Non-suspending variant: success means only that sendReq accepted the request. No slot is
     * filled, so the later Resp reaches a null slot and is dropped by
     * handleLaunchMiniProgramResponse.
     */
    @SuppressLint("ResourceType")
    fun launchMiniProgramFromIme(
        context: Context,
        userName: String,
        path: String? = null,
    ): WeChatLaunchMiniProgramResult {
        return getApi(context).fold(
            onSuccess = { api ->
                if (api.sendReq(miniProgramRequest(userName, path, MiniProgramType.RELEASE))) {
                    WeChatLaunchMiniProgramSuccess
                } else {
                    WeChatLaunchMiniProgramFailure("启动微信失败")
                }
            },
            onFailure = { WeChatLaunchMiniProgramFailure(it.message.orEmpty()) },
        )
    }

    /**
     * Shared by both launch paths; a null path is passed through to the SDK unchanged.
     */
    private fun miniProgramRequest(
        userName: String,
        path: String?,
        miniProgramType: MiniProgramType,
    ): WXLaunchMiniProgram.Req {
        return WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            // SDK values: 0 release, 1 test, 2 preview
            miniprogramType = when (miniProgramType) {
                MiniProgramType.RELEASE -> 0
                MiniProgramType.TEST -> 1
                MiniProgramType.PREVIEW -> 2
            }
        }
    }

    private fun handleLaunchMiniProgramResponse(resp: WXLaunchMiniProgram.Resp) {
        // Launch responses with no waiting caller, including those from launchMiniProgramFromIme,
        // end here.
        val continuation = launchMiniProgramContinuation ?: return
        launchMiniProgramContinuation = null
        val result = if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatLaunchMiniProgramSuccess
        } else {
            // As with sharing, a null errStr falls back to a message containing the numeric error
            // code.
            WeChatLaunchMiniProgramFailure("拉起失败: ${resp.errStr ?: "错误码 ${resp.errCode}"}")
        }
        continuation.resume(result)
    }


    /**
     * Pending customer-service open waiting for a WXOpenCustomerServiceChat.Resp.
     */
    private var openCustomerServiceContinuation: CancellableContinuation<WeChatOpenCustomerServiceResult>? =
        null
 @SuppressLint("ResourceType")
    suspend fun openCustomerService(
        context: Context,
        corpId: String,
        url: String,
    ): WeChatOpenCustomerServiceResult {
        // Same sequence as login: resume any older waiter, fill the slot, send, then register
        // cancellation and a 60-second timeout.
        return suspendCancellableCoroutine { continuation ->
            getApi(context).fold(
                onSuccess = { api ->

                    openCustomerServiceContinuation
                        ?.takeIf { !it.isCompleted }
                        ?.resume(WeChatOpenCustomerServiceFailure("上一次拉起客服已取消或超时"))
                    openCustomerServiceContinuation = continuation

                    val req = WXOpenCustomerServiceChat.Req().apply {
                        this.corpId = corpId
                        this.url = url
                    }

                    if (!api.sendReq(req)) {
                        // A rejected send clears the slot at once, because no response will
                        // follow.
                        openCustomerServiceContinuation = null
                        continuation.resume(WeChatOpenCustomerServiceFailure("启动微信失败"))
                        return@fold
                    }

                    continuation.invokeOnCancellation {
                        if (openCustomerServiceContinuation === continuation) {
                            openCustomerServiceContinuation = null
                        }
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        delay(60000) // 60秒超时
                        // Fires only if this call still owns the slot and has not been resumed.
                        if (openCustomerServiceContinuation === continuation && !continuation.isCompleted) {
                            openCustomerServiceContinuation = null
                            withContext(Dispatchers.Main) {
                                continuation.resume(WeChatOpenCustomerServiceFailure("拉起客服超时"))
                            }
                        }
                    }
                },
                onFailure = { exception ->
                    continuation.resume(WeChatOpenCustomerServiceFailure(exception.message ?: ""))
                }
            )
        }
    }


    private fun handleOpenCustomerServiceResponse(resp: WXOpenCustomerServiceChat.Resp) {
        // A callback with no pending customer-service call is ignored; the slot is emptied before
        // resuming so the timer sees it as answered.
        val continuation = openCustomerServiceContinuation ?: return
        openCustomerServiceContinuation = null

        // Only ERR_OK counts as success; any other code fails with errStr or, when that is null,
        // with the code itself.
        val result = if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatOpenCustomerServiceSuccess
        } else {
            WeChatOpenCustomerServiceFailure("拉起客服失败: ${resp.errStr ?: "错误码 ${resp.errCode}"}")
        }

        continuation.resume(result)
    }
}
