/*
 * Holds the state of a share-and-referral screen as read-only StateFlows, filled by two
 * independent network loads launched in viewModelScope. loadInviteInfo fills the invite info, and
 * loadReferrals fetches one page of referrals, setting the list and total and toggling isLoading
 * around the request. A thrown error is only logged, and a response without success leaves earlier
 * values in place.
 */
package com.talvirix.keyboard.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.network.model.InviteInfo
import com.talvirix.keyboard.network.model.ReferralUser
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SharePromotionViewModel : ViewModel() {

    companion object {
        private const val TAG = "SharePromotionVM"
        /**
         * Sent as the page size with every referral request, so each call asks for at most 20
         * entries.
         */
        private const val PAGE_SIZE = 20
    }

    private val _inviteInfo = MutableStateFlow<InviteInfo?>(null)
    val inviteInfo: StateFlow<InviteInfo?> = _inviteInfo

    private val _referrals = MutableStateFlow<List<ReferralUser>>(emptyList())
    val referrals: StateFlow<List<ReferralUser>> = _referrals

    private val _referralTotal = MutableStateFlow(0)
    val referralTotal: StateFlow<Int> = _referralTotal

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /** 加载邀请信息 / Load invite info */
    fun loadInviteInfo() {
        viewModelScope.launch {
            try {
                val res = ServiceLocator.apiService.getInviteInfo()
                if (res.success) {
                    // A successful response with null data sets inviteInfo back to null.
                    _inviteInfo.value = res.data
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载邀请信息失败 / Failed to load invite info", e)
            }
        }
    }

    /** 加载被邀请列表 / Load referral list */
    fun loadReferrals(page: Int = 1) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val res = ServiceLocator.apiService.getMyReferrals(page, PAGE_SIZE)
                if (res.success && res.data != null) {
                    // Replaces the list rather than appending, so loading page 2 shows only that
                    // page's entries.
                    _referrals.value = res.data.list
                    _referralTotal.value = res.data.total
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载邀请列表失败 / Failed to load referral list", e)
            }
            // Reached after success, an unsuccessful response or a caught exception alike, so the
            // loading flag is cleared in every one of those cases.
            _isLoading.value = false
        }
    }
}
