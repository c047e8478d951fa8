package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class LoginRsp2(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: Data2? = null
) : BaseRsp
