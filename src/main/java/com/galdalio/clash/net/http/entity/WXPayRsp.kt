package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class WXPayRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
