package com.selvonex

/**
 * An upload error as JS gets it: the HTTP status (or -1) and its message.
 */
data class ParsedError(val code: Int, val message: String)
