/*
 * Gson-mapped reply to a password change, holding only a numeric code and a message.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class NormalRspChangePsw (
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null,
) : BaseRsp
