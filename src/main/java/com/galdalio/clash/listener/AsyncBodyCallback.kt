package com.galdalio.clash.listener

/**
 * Result of a plain-text lookup: suc gets the response body, err means the request failed.
 */
interface AsyncBodyCallback {
    suspend fun suc(body: String)
    fun err()
}
