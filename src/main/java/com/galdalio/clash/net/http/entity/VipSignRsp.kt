package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class VipSignRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: VipSignRspData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
