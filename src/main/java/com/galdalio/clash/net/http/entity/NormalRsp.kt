package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class NormalRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
