package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName
import com.galdalio.clash.net.http.entity.BaseRsp

data class CheckLoginRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: UserData? = null
) : BaseRsp
