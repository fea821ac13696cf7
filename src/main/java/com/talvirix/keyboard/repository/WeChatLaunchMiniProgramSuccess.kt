/*
 * Stateless singleton for the successful mini-program launch result.
 */
package com.talvirix.keyboard.repository

object WeChatLaunchMiniProgramSuccess : WeChatLaunchMiniProgramResult
