/*
 * Holds the state of an SMS-code phone sign-in screen as StateFlows and runs four actions: sending
 * a code, plain login, WeChat login and phone binding. Each action reads the current phone and
 * code, checks them, and on a failed check writes a message to error and returns. Otherwise it
 * launches a coroutine in viewModelScope that raises a loading flag, calls AuthService and lowers
 * the flag afterwards. A successful login or binding stores the returned user in the shared
 * userViewModel, sets isLoginSuccess and then calls the caller's callback. A sent code starts a
 * 60-second countdown that disables the send button until it ends.
 */
package com.talvirix.keyboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.auth.PendingWechatBindData
import com.talvirix.keyboard.service.AuthService
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PhoneNumberVerificationViewModel : ViewModel() {
    /**
     * Both dependencies come from ServiceLocator rather than being created here, so the user set
     * on success is written into that located userViewModel.
     */
    private val authService: AuthService = ServiceLocator.authService
    private val userViewModel = ServiceLocator.userViewModel

    // 手机号输入状态
    private val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber

    // 验证码输入状态
    private val _verificationCode = MutableStateFlow("")
    val verificationCode: StateFlow<String> = _verificationCode

    // 发送验证码按钮状态
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown

    private val _isSendButtonEnabled = MutableStateFlow(true)
    val isSendButtonEnabled: StateFlow<Boolean> = _isSendButtonEnabled

    // 协议同意状态
    private val _isChecked = MutableStateFlow(false)
    val isChecked: StateFlow<Boolean> = _isChecked

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // 登录相关状态
    private val _isLoginLoading = MutableStateFlow(false)
    val isLoginLoading: StateFlow<Boolean> = _isLoginLoading

    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // 登录成功状态
    private val _isLoginSuccess = MutableStateFlow(false)
    val isLoginSuccess: StateFlow<Boolean> = _isLoginSuccess

    // 手机号格式验证
    private val phoneRegex = Regex("^1[3-9]\\d{9}$")

    /**
     * 更新手机号
     */
    fun updatePhoneNumber(number: String) {
        _phoneNumber.value = number
    }

    /**
     * 更新验证码
     */
    fun updateVerificationCode(code: String) {
        _verificationCode.value = code
    }

    /**
     * 切换协议同意状态
     */
    fun toggleCheckbox() {
        _isChecked.value = !_isChecked.value
    }

    /**
     * 发送验证码
     */
    fun sendVerificationCode() {
        // The stored phone number keeps any surrounding spaces; only this local copy is trimmed
        // before checking and sending.
        val phone = _phoneNumber.value.trim()

        // 验证手机号
        if (phone.isBlank()) {
            _error.value = "请输入手机号"
            return
        }

        if (!phoneRegex.matches(phone)) {
            _error.value = "请输入有效的手机号"
            return
        }

        // Failed checks return before this point, so isLoading is never raised for invalid input.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            val result = authService.sendVerificationCode(phone)

            result
                .onSuccess {
                    // 发送成功，启动倒计时
                    startCountdown()
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "发送失败，请稍后重试"
                }

            // Runs after either the success or the failure branch, so the loading flag is lowered
            // in both cases.
            _isLoading.value = false
        }
    }

    /**
     * 启动倒计时
     */
    private fun startCountdown() {
        // After each 1000 ms delay the value becomes totalSeconds - i - 1, giving 59, 58 and so on
        // down to 0 when i is 59, after which the button is enabled again.
        val totalSeconds = 60
        _countdown.value = totalSeconds
        _isSendButtonEnabled.value = false

        viewModelScope.launch {
            repeat(totalSeconds) { i ->
                delay(1000)
                _countdown.value = totalSeconds - i - 1
            }
            _isSendButtonEnabled.value = true
        }
    }

    /**
     * 登录
     */
    fun login(onSuccess: () -> Unit) {
        val phone = _phoneNumber.value.trim()
        val code = _verificationCode.value.trim()

        // 验证输入
        if (phone.isBlank()) {
            _error.value = "请输入手机号"
            return
        }

        if (code.isBlank()) {
            _error.value = "请输入验证码"
            return
        }

        viewModelScope.launch {
            // Login, wxLogin and bindingPhone all share isLoginLoading, separate from isLoading,
            // which is used only while sending a code.
            _isLoginLoading.value = true
            _error.value = null

            val result = authService.login(phone, code)

            result
                .onSuccess { loginData ->
                    // 登录成功，更新用户信息
                    userViewModel.setUser(loginData.user)
                    // isLoginSuccess is set before onSuccess runs, and nothing in this class sets
                    // it back to false.
                    _isLoginSuccess.value = true
                    onSuccess()
                }
                .onFailure { exception ->
                    println("login onFailure ${exception.message} ")
                    _error.value = exception.message ?: "登录失败，请稍后重试"
                }

            _isLoginLoading.value = false
        }
    }

    /**
     * 微信登录
     */
    fun wxLogin(openid: String, onSuccess: () -> Unit) {
        val phone = _phoneNumber.value.trim()
        val smsCode = _verificationCode.value.trim()

        // 验证输入
        if (phone.isBlank()) {
            _error.value = "请输入手机号"
            return
        }

        if (smsCode.isBlank()) {
            _error.value = "请输入验证码"
            return
        }

        if (!phoneRegex.matches(phone)) {
            _error.value = "请输入有效的手机号"
            return
        }

        viewModelScope.launch {
            _isLoginLoading.value = true
            _error.value = null

            // The avatar and nickname are read when the coroutine starts and are cleared only on
            // success, so a failed attempt can be retried with the same values.
            val avatar = PendingWechatBindData.avatar
            val nickname = PendingWechatBindData.nickname

            val result = authService.wxLogin(openid, phone, smsCode, avatar, nickname)

            result
                .onSuccess { loginData ->
                    // 登录成功，清除待处理的绑定数据
                    PendingWechatBindData.clear()
                    // 登录成功，更新用户信息
                    userViewModel.setUser(loginData.user)
                    _isLoginSuccess.value = true
                    onSuccess()
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "登录失败，请稍后重试"
                }

            _isLoginLoading.value = false
        }
    }

    /**
     * 绑定手机号
     */
    fun bindingPhone(onSuccess: () -> Unit) {
        val phone = _phoneNumber.value.trim()
        val code = _verificationCode.value.trim()

        // 验证输入
        if (phone.isBlank()) {
            _error.value = "请输入手机号"
            return
        }

        if (code.isBlank()) {
            _error.value = "请输入验证码"
            return
        }

        viewModelScope.launch {
            _isLoginLoading.value = true
            _error.value = null

            // On success the result is handled like a login: the returned user is stored and the
            // callback is invoked.
            val result = authService.bindingPhoneNumber(phone, code)

            result
                .onSuccess { loginData ->
                    userViewModel.setUser(loginData.user)
                    _isLoginSuccess.value = true
                    onSuccess()
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "登录失败，请稍后重试"
                }

            _isLoginLoading.value = false
        }
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        // The next send, login, wxLogin or bindingPhone request also clears the error once its
        // checks pass.
        _error.value = null
    }
}
