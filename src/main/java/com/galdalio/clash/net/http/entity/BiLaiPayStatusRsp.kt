/*
 * Gson-mapped payment status reply with only a numeric code and message, no data.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class BiLaiPayStatusRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
