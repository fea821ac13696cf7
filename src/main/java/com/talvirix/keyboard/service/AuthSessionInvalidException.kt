/*
 * Exception type that carries a message about an invalid authentication session.
 */
package com.talvirix.keyboard.service

class AuthSessionInvalidException(message: String) : Exception(message)
