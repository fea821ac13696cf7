/*
 * Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth), which no Maven
 * repository serves. The SDK reports each step as a JSON string with a result code.
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(jsonString: String)
    fun onTokenFailed(jsonString: String)
}
