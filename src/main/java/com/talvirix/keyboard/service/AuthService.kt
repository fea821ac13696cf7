/*
 * Wraps account calls on ApiService in suspend functions that return a Kotlin Result instead of
 * throwing, except that coroutine cancellation is rethrown. Each call that returns
 * LoginResponseData saves the returned token and user through AuthManager on success. The phone,
 * WeChat-profile and Ali login calls also send the stored invite code and clear it after success.
 * An HttpException with status 401 or 404 from any call wipes the local session, and getUserInfo
 * also treats certain server messages or body codes as a lost session.
 */
package com.talvirix.keyboard.service

import android.content.Context
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.invite.InviteCodeStore
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.request.AccountCancelRequest
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.LoginResponseData
import com.talvirix.keyboard.network.request.SendCodeRequest
import com.talvirix.keyboard.network.request.UpdateProfileRequest
import com.talvirix.keyboard.network.request.WechatBindByCodeRequest
import com.talvirix.keyboard.network.request.WechatLoginByCodeRequest
import com.talvirix.keyboard.network.request.WechatLoginByCodeResponseData
import com.talvirix.keyboard.network.request.WechatLoginRequest
import com.talvirix.keyboard.network.request.WxLoginRequest
import com.talvirix.keyboard.push.JPushInitializer
import com.talvirix.keyboard.push.PushUnreadBadgeManager
import retrofit2.HttpException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

class AuthService(private val apiService: ApiService) {
    /**
     * A getter rather than a stored field, so the application context is looked up on every use;
     * apiService is the only state AuthService holds itself.
     */
    private val context: Context get() = KatipApplication.application
    

    
    /**
     * On success the Result carries the server's message text, because this endpoint returns no
     * data; on failure the same message becomes the exception text.
     */
    suspend fun sendVerificationCode(phone: String): Result<String> {
        return try {
            val response = apiService.sendVerificationCode(SendCodeRequest(phone))
            if (response.success) {
                Result.success(response.message)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            // Runs first so that a 401 or 404 clears the session before the failure is returned.
            handleHttpException(e)
            // The fallback text is used only when the HttpException message is null; otherwise the
            // status text reaches the caller.
            Result.failure(Exception(e.message ?: "网络请求失败"))
        } catch (e: IOException) {
            // Connection and timeout errors all collapse into one fixed message, and the original
            // cause is dropped.
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun login(phone: String, code: String): Result<LoginResponseData> {
        return try {
            // The invite code is read before the request, so whatever InviteCodeStore currently
            // holds goes out with this login.
            val inviteCode = InviteCodeStore.get(context)
            val response = apiService.login(LoginRequest(phone, code, inviteCode))
            // Both the success flag and non-null data are required; success with null data takes
            // the failure branch with the server's message.
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                // Cleared only after a successful login, so a failed attempt keeps the invite code
                // for a retry.
                InviteCodeStore.clear(context)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "登录失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("Exception ${e.message}")
            Result.failure(e)
        }
    }
    
    
    
    /**
     * Unlike the other login calls, nothing is persisted here: no token, no user, and the invite
     * code is left in place. The response data is handed back as is.
     */
    suspend fun wechatLoginByCode(code: String): Result<WechatLoginByCodeResponseData> {
        return try {
            val response = apiService.wechatLoginByCode(WechatLoginByCodeRequest(code))
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "网络请求失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Sends the openid together with a phone and SMS code; avatar and nickname default to null and
     * are passed through unchanged.
     */
    suspend fun wxLogin(openid: String, phone: String, smsCode: String, avatar: String? = null, nickname: String? = null): Result<LoginResponseData> {
        return try {
            val inviteCode = InviteCodeStore.get(context)
            val response = apiService.wxLogin(
                WechatLoginRequest(
                    openid = openid,
                    phone = phone,
                    smsCode = smsCode,
                    avatar = avatar,
                    nickname = nickname,
                    inviteCode = inviteCode
                )
            )
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                InviteCodeStore.clear(context)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "登录失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reuses the WxLoginRequest body to carry the code and invite code, then persists the session
     * like the other logins.
     */
    suspend fun aliPhoneLogin(code: String): Result<LoginResponseData> {
        return try {
            val inviteCode = InviteCodeStore.get(context)
            val response = apiService.aliPhoneLogin(WxLoginRequest(code, inviteCode))
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                InviteCodeStore.clear(context)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "登录失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Saves the refreshed token and user on success but neither sends nor clears the invite code.
     */
    suspend fun bindWechatByCode(code: String): Result<LoginResponseData> {
        return try {
            val response = apiService.wechatBindByCode(WechatBindByCodeRequest(code))
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "微信绑定失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    
    
    
    suspend fun getUserInfo(): Result<LoginResponseData> {
        return try {
            // The push registration id from JPushInitializer is sent with every user-info request.
            val response = apiService.getUserInfo(JPushInitializer.getRegistrationId(context))
            if (response.success && response.data != null) {
                // 更新本地存储的用户信息
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                Result.success(response.data)
            } else if (isSessionInvalidMessage(response.message) || isSessionInvalidStatus(response.code)) {
                clearLocalSession()
                Result.failure(AuthSessionInvalidException(response.message))
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            // handleHttpException has already cleared the session, so here only the error type
            // changes: HTTP 401 yields AuthSessionInvalidException, while HTTP 500 yields a plain
            // Exception.
            if (isSessionInvalidStatus(e.code())) {
                Result.failure(AuthSessionInvalidException(e.message ?: "登录状态已失效"))
            } else {
                Result.failure(Exception(e.message ?: "获取用户信息失败"))
            }
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 统一处理 HTTP 异常，401/404 时清除本地会话
     */
    private fun handleHttpException(e: HttpException) {
        // Every HttpException catch in this class calls this, so a 401 from any call, such as
        // updateProfile, also logs the user out locally.
        if (isSessionInvalidStatus(e.code())) {
            clearLocalSession()
        }
    }
    
    /**
     * 清除本地 token、用户信息和推送相关缓存
     */
    private fun clearLocalSession() {
        // The same three steps as logout and a successful cancelAccount; all must stay in step so
        // no stale badge or user survives a session reset.
        AuthManager.clearToken(context)
        AuthManager.clearUser(context)
        PushUnreadBadgeManager.clearAll(context)
    }
    
    private fun isSessionInvalidMessage(message: String?): Boolean {
        // A null message becomes empty, which matches none of the phrases, so the result is false.
        val normalizedMessage = message.orEmpty()
        // Substring matching, so a phrase anywhere inside a longer server message still counts.
        return normalizedMessage.contains("请先登录") ||
            normalizedMessage.contains("未授权") ||
            normalizedMessage.contains("用户不存在")
    }

    suspend fun bindingPhoneNumber(phone: String, code: String): Result<LoginResponseData> {
        return try {
            // No invite code is passed, and InviteCodeStore is neither read nor cleared by this
            // binding call.
            val response = apiService.bindingPhoneNumber(LoginRequest(phone, code))
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "登录失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Purely local: no request is made, so logout cannot fail and the server is not told.
     */
    fun logout() {
        AuthManager.clearToken(context)
        AuthManager.clearUser(context)
        PushUnreadBadgeManager.clearAll(context)
    }
    
    suspend fun cancelAccount(code: String): Result<Unit> {
        return try {
            val response = apiService.cancelAccount(AccountCancelRequest(code))
            // Local data is cleared only when the server accepts the cancellation; a rejection
            // leaves the session intact.
            if (response.success) {
                AuthManager.clearToken(context)
                AuthManager.clearUser(context)
                PushUnreadBadgeManager.clearAll(context)
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            // Even here a 401 or 404 clears the session through handleHttpException, although
            // cancellation did not succeed.
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "网络请求失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun updateProfile(username: String? = null, avatar: String? = null): Result<LoginResponseData> {
        return try {
            // Either field may be null; both are placed in the request as given, and the refreshed
            // token and user are saved on success.
            val response = apiService.updateProfile(UpdateProfileRequest(username, avatar))
            if (response.success && response.data != null) {
                AuthManager.saveToken(context, response.data.token)
                AuthManager.saveUser(context, response.data.user)
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            handleHttpException(e)
            Result.failure(Exception(e.message ?: "更新用户信息失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 404 counts alongside 401, so a 404 from any endpoint wrapped here ends the local session.
     */
    private fun isSessionInvalidStatus(code: Int): Boolean = code == 401 || code == 404
}
