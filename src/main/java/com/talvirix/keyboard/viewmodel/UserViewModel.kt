/*
 * Holds the signed-in user and the screen status flags as StateFlows, and runs the profile,
 * avatar, referrer and WeChat-binding requests in viewModelScope. Most actions follow one pattern:
 * raise a busy flag, clear the error, call authService or ServiceLocator.apiService, then write
 * back the returned user, an error text or a success text, and lower the flag. The user flow lives
 * in the companion object, so every instance reads and writes one value. Each new instance reseeds
 * that value from AuthManager's stored user. Screens reset error, successMessage and needsLogin
 * themselves through the clear methods after showing them.
 */
package com.talvirix.keyboard.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.network.model.User
import com.talvirix.keyboard.repository.WeChatLoginFailure
import com.talvirix.keyboard.repository.WeChatLoginSuccess
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.service.AuthSessionInvalidException
import com.talvirix.keyboard.service.ServiceLocator
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 用户状态 ViewModel
 * 管理登录状态、用户信息、登出操作
 * 使用 ServiceLocator 获取服务实例（AuthService、ApiService）。
 */
class UserViewModel : ViewModel() {

    /**
     * Both authService and context are read once, when the instance is built, so ServiceLocator
     * and KatipApplication must be set up before the first UserViewModel is created.
     */
    private val authService = ServiceLocator.authService

    private val context = KatipApplication.application

    /**
     * Seeded synchronously from the locally stored user, so isLoggedIn is accurate before any
     * network call finishes. Every instance shares it: the login screens set the user through
     * ServiceLocator.userViewModel, while the screens observe the activity's instance.
     */
    private val _user = sharedUser.apply { value = AuthManager.getUser(context) }
    val user: StateFlow<User?> = _user

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage

    private val _isWechatBinding = MutableStateFlow(false)
    val isWechatBinding: StateFlow<Boolean> = _isWechatBinding

    /**
     * This is a plain getter rather than a flow, so a caller sees only the value at the moment of
     * reading and is not told of later changes.
     */
    val isLoggedIn: Boolean get() = _user.value != null

    /** 从服务器拉取最新用户信息 */
    fun loadUserInfo() {
        // On failure the user is cleared only for AuthSessionInvalidException. Other errors, such
        // as a network failure, keep the cached user, so the app stays signed in while offline.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            authService.getUserInfo()
                .onSuccess { _user.value = it.user }
                .onFailure {
                    _error.value = it.message ?: "获取用户信息失败"
                    if (it is AuthSessionInvalidException) {
                        _user.value = null
                    }
                }
            // The loading flag is lowered after both the success and the failure branch have run.
            _isLoading.value = false
        }
    }

    /** 设置用户信息 */
    fun setUser(user: User?) {
        _user.value = user
    }

    fun logout() {
        // Clearing the shared flow signs out every observer at once, including screens that hold a
        // different instance.
        authService.logout()
        _user.value = null
    }

    fun clearError() { _error.value = null }
    
    fun clearSuccessMessage() { _successMessage.value = null }

    // 是否需要登录
    private val _needsLogin = MutableStateFlow(false)
    val needsLogin: StateFlow<Boolean> = _needsLogin

    fun setNeedsLogin(needs: Boolean) { _needsLogin.value = needs }
    fun clearNeedsLogin() { _needsLogin.value = false }

    /** 上传头像并更新用户信息 */
    fun uploadAvatarAndUpdate(context: Context, imageUri: Uri) {
        // Reading, decoding and JPEG compression at quality 80 run on Dispatchers.IO. The bytes
        // are then posted as the multipart field "file" with the name avatar.jpg. Only after the
        // server returns a path is updateProfile called with that path, so a success needs both
        // requests to succeed. An exception from reading, decoding or uploading becomes the error
        // text in the catch.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                val bytes = withContext(Dispatchers.IO) {
                    val contentResolver = context.contentResolver
                    val inputStream = contentResolver.openInputStream(imageUri)
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()

                    val outputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                    outputStream.toByteArray()
                }

                val requestBody = bytes.toRequestBody("image/jpeg".toMediaType())
                val multipart = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)

                val response = ServiceLocator.apiService.uploadFile(multipart)
                // A reply with success set but null data goes to the else branch, so it shows
                // response.message as the error.
                if (response.success && response.data != null) {
                    val avatarUrl = response.data.path
                    authService.updateProfile(avatar = avatarUrl)
                        .onSuccess { _user.value = it.user }
                        .onFailure { _error.value = it.message ?: "更新头像失败" }
                } else {
                    _error.value = response.message
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "上传失败"
            }

            _isLoading.value = false
        }
    }

    /** 修改昵称到服务器 */
    fun updateNickname(nickname: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // The nickname is sent as the username field. The user is replaced with the server's
            // returned user rather than being edited locally.
            authService.updateProfile(username = nickname)
                .onSuccess { _user.value = it.user }
                .onFailure { _error.value = it.message ?: "更新昵称失败" }
            _isLoading.value = false
        }
    }

    /** 推荐人绑定状态 */
    private val _hasReferrer = MutableStateFlow(false)
    val hasReferrer: StateFlow<Boolean> = _hasReferrer

    private val _isBindingReferrer = MutableStateFlow(false)
    val isBindingReferrer: StateFlow<Boolean> = _isBindingReferrer

    /** 加载推荐人状态 */
    fun loadReferrerStatus() {
        viewModelScope.launch {
            // Failures are swallowed here: hasReferrer keeps its last value, which starts as
            // false, and no error is shown.
            try {
                val response = ServiceLocator.apiService.getInviteInfo()
                if (response.success && response.data != null) {
                    _hasReferrer.value = response.data.hasReferrer
                }
            } catch (_: Exception) {}
        }
    }

    /** 绑定推荐人 */
    fun bindReferrer(inviteCode: String) {
        // This drops a call while an earlier bind is still marked in flight. The flag is lowered
        // after success, failure or an exception.
        if (_isBindingReferrer.value) return
        viewModelScope.launch {
            _isBindingReferrer.value = true
            _error.value = null
            try {
                val response = ServiceLocator.apiService.bindReferrer(mapOf("inviteCode" to inviteCode))
                if (response.success) {
                    _hasReferrer.value = true
                    _successMessage.value = context.getString(R.string.toast_bind_referrer_success)
                } else {
                    _error.value = response.message
                }
            } catch (e: Exception) {
                _error.value = e.message ?: context.getString(R.string.toast_bind_referrer_failed)
            }
            _isBindingReferrer.value = false
        }
    }

    /** 绑定微信（已绑定或正在绑定时忽略） */
    fun bindWechat() {
        if (_isWechatBinding.value) return
        // A user with a non-blank openid counts as already bound, so the call returns at once. A
        // null user, or a blank or null openid, goes on to the WeChat login.
        if (_user.value?.openid?.isNotBlank() == true) return
        viewModelScope.launch {
            _isWechatBinding.value = true
            _error.value = null
            try {
                // The WeChat login yields a code, which bindWechatByCode exchanges. On success the
                // returned user replaces the shared one, so the openid check above stops later
                // calls.
                when (val result = WeChatManagerRepository.login(context)) {
                    is WeChatLoginSuccess -> {
                        authService.bindWechatByCode(result.code)
                            .onSuccess { _user.value = it.user; _successMessage.value = context.getString(R.string.toast_wechat_bind_success) }
                            .onFailure { _error.value = it.message ?: context.getString(R.string.toast_wechat_bind_failed) }
                    }
                    is WeChatLoginFailure -> {
                        // A failure with an empty message sets no error, so that outcome shows the
                        // user nothing.
                        if (result.message.isNotEmpty()) _error.value = result.message
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message ?: context.getString(R.string.toast_wechat_bind_failed)
            }
            _isWechatBinding.value = false
        }
    }

    private companion object {
        /**
         * There is one flow for the whole process. Each new UserViewModel overwrites it in its
         * initializer, so creating an instance drops any unsaved user that another instance had
         * set.
         */
        val sharedUser = MutableStateFlow<User?>(null)
    }
}
