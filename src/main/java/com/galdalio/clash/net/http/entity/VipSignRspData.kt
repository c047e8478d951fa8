package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class VipSignRspData(
    @SerializedName("signGiftmins")
    val signGiftmins: Int? = null
)
