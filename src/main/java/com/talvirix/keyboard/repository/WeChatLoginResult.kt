/*
 * Sealed result type for the outcome of a WeChat login.
 */
package com.talvirix.keyboard.repository

sealed interface WeChatLoginResult
