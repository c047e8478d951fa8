package com.galdalio.clash.listener

import okhttp3.Response

/**
 * Result of a subscription fetch: suc gets the parsed node list, faild the unsuccessful response.
 */
interface AsyncCallBackListener {
    fun suc(obj: Any?)
    fun err(cause: String, e: Exception)
    fun faild(response: Response)
}
