package com.galdalio.clash.listener

/**
 * Result of a host-list fetch.
 */
interface AsyncCallback {
    suspend fun suc()
    fun err()
}
