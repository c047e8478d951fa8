/*
 * Gson-mapped payment reply where code and isPay arrive as strings, with the trade details nested
 * under the data key.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PayRsp (
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("isPay")
    val isPay: String? = null,
    @SerializedName("data")
    val data: Trade? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
