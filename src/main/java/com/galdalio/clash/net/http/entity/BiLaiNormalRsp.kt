package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * code is a String here, so compare it as text, not as a number.
 */
data class BiLaiNormalRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val `data`: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
