package com.talvirix.keyboard.repository

/**
 * Sealed so a when over the customer-service result is exhaustive.
 */
sealed interface WeChatOpenCustomerServiceResult

object WeChatOpenCustomerServiceSuccess : WeChatOpenCustomerServiceResult

data class WeChatOpenCustomerServiceFailure(val message: String) : WeChatOpenCustomerServiceResult
